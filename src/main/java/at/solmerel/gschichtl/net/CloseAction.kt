package at.solmerel.gschichtl.net

/** What a WebSocket close code means for the session. */
enum class CloseAction { FORGET, RETRY_LATER, VERIFY }
