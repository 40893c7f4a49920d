package at.solmerel.gschichtl.net

/** Pure decision rules for the realtime session. */
object SessionRules {
    /** The session is gone: the only close code that forgets. */
    const val CLOSE_SESSION_GONE = 4001

    /** Server full: transient, retrying later is correct. */
    const val CLOSE_SERVER_FULL = 1013

    private val GONE_MESSAGES = listOf("Raum nicht gefunden", "Sitzung ungültig")

    /**
     * A failed verification with HTTP 400 only counts as "gone" when the
     * server's message says so.
     */
    fun isSessionGone(failure: ApiResult.Failure): Boolean =
        failure.status == 400 && GONE_MESSAGES.any { it in failure.message }

    fun onClose(code: Int): CloseAction = when (code) {
        CLOSE_SESSION_GONE -> CloseAction.FORGET
        CLOSE_SERVER_FULL -> CloseAction.RETRY_LATER
        // Any other close is verified with the server.
        else -> CloseAction.VERIFY
    }

    /** 1.8 s doubling to a 10 s ceiling. */
    fun reconnectDelayMillis(attempt: Int): Long =
        (1_800L shl attempt.coerceIn(0, 4)).coerceAtMost(10_000L)

    const val SERVER_FULL_DELAY_MILLIS = 10_000L
}
