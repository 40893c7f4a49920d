/*
 * Keeps the Compose-observable state of one room session: the server address, room code, token,
 * latest room snapshot and server catalog. Joining, creating, resuming and in-room actions go over
 * HTTP through send, and their snapshots pass through apply, which refuses older revisions. After
 * entering a room, connect opens a WebSocket whose messages also feed apply. Generation counters
 * let late HTTP and socket callbacks be dropped after close, forget or a newer request. Socket
 * drops schedule a reconnect on the main looper that first checks the room over HTTP and backs off
 * via failedReconnects.
 */
package at.solmerel.gschichtl

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import at.solmerel.gschichtl.net.ApiClient
import at.solmerel.gschichtl.net.ApiResult
import at.solmerel.gschichtl.net.CloseAction
import at.solmerel.gschichtl.net.Invite
import at.solmerel.gschichtl.net.ServerUrl
import at.solmerel.gschichtl.net.SessionRules
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Der Spielzustand der App: Server, Raum, Sitzung und Echtzeitverbindung.
 *
 * Serverseitige Feature-Flags aus dem Katalog blenden Funktionen aus.
 */
class GameController(
    private val prefs: SharedPreferences,
    private val api: ApiClient = ApiClient(),
) {
    // --- Sitzung (SharedPreferences) ---
    var serverInput by mutableStateOf(
        prefs.getString(KEY_SERVER, null)?.takeIf { !ServerUrl.isOfficialAlias(it) }
            ?: ServerUrl.DEFAULT,
    )
        private set

    /**
     * Unlike token, code can be set from outside, so join uses whatever the UI last wrote here; it
     * is restored from prefs and is empty if nothing was stored.
     */
    var code by mutableStateOf(prefs.getString(KEY_CODE, "") ?: "")
    var token by mutableStateOf(prefs.getString(KEY_TOKEN, "") ?: "")
        private set

    // --- Zustand für die Oberfläche ---
    var state by mutableStateOf<JSONObject?>(null) // JSONObject: Befehle brauchen state.round
        private set
    /**
     * Null while a catalog request is running, after the server was edited, and when loading
     * failed; feature() then reports false.
     */
    var catalog by mutableStateOf<JSONObject?>(null)
        private set
    var error by mutableStateOf("")
    var notice by mutableStateOf("")
    var connected by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var pendingInvite by mutableStateOf<Invite?>(null) // wartet auf Bestätigung, wenn schon eine Sitzung da ist
        private set
    var reportedTasks by mutableStateOf<Set<String>>(emptySet()) // schon gemeldete Aufgaben
        private set

    /** serverNow − lokale Zeit. */
    var serverOffset = 0L
        private set

    /**
     * Only the socket from the latest connect is kept here; older ones are cancelled before being
     * replaced.
     */
    private var socket: WebSocket? = null
    /**
     * Raised by every connect, forget and close; socket callbacks and verifyThenConnect compare
     * their captured value against it and drop themselves when it no longer matches.
     */
    private var socketGeneration = 0
    /**
     * Raised by close and forget so HTTP results from an earlier session are ignored in send and
     * verifyThenConnect.
     */
    private var sessionGeneration = 0
    /**
     * Only a catalog response whose number still equals this counter is applied; editServer and
     * close raise it to discard pending responses.
     */
    private var catalogRequest = 0
    /**
     * Grows with each default-delay reconnect and drives the back-off; reset by any received
     * socket message and by forget.
     */
    private var failedReconnects = 0
    /**
     * A single Runnable instance, so removeCallbacks can cancel whatever reconnect is pending
     * before a new one is posted.
     */
    private val reconnect = Runnable { verifyThenConnect() }
    /**
     * OkHttp calls WebSocket listeners on its own threads; callbacks are posted here so the state
     * fields change on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    val server: ServerUrl? get() = ServerUrl.parse(serverInput, false)
    /**
     * Missing catalog, missing features object or missing name all yield false.
     */
    fun feature(name: String) = catalog?.optJSONObject("features")?.optBoolean(name) == true

    fun start() {
        if (token.isNotBlank()) resumeRoom() else loadCatalog()
    }

    /**
     * Raising all three counters makes every in-flight callback a no-op, in addition to cancelling
     * the socket and requests.
     */
    fun close() {
        sessionGeneration += 1
        socketGeneration += 1
        main.removeCallbacks(reconnect)
        catalogRequest += 1
        socket?.cancel()
        api.cancelAll()
    }

    /**
     * The catalog is not reloaded here; clearing it and raising catalogRequest only keeps a
     * response for the old address from landing.
     */
    fun editServer(value: String) {
        if (token.isNotBlank()) return // Während einer Sitzung bleibt der Server fest.
        serverInput = value
        catalogRequest += 1
        catalog = null
    }

    private fun requireServer(): ServerUrl? = server ?: run {
        error = "Ungültige Serveradresse (HTTPS, HTTP nur im Debug-Build)."
        null
    }

    // --- Katalog ---
    private fun loadCatalog() {
        val server = requireServer() ?: return
        // The server address is saved to prefs only after its catalog loaded successfully.
        val request = ++catalogRequest
        catalog = null
        api.request(server.api("catalog")) { result ->
            if (request != catalogRequest) return@request
            when (result) {
                is ApiResult.Success -> {
                    catalog = result.body
                    prefs.edit().putString(KEY_SERVER, server.display).apply()
                }
                is ApiResult.Failure -> error = result.message
            }
        }
    }

    fun reconnectServer() {
        error = ""
        if (token.isNotBlank()) resumeRoom() else loadCatalog()
    }

    // --- Raumleben über HTTP ---
    private fun send(
        path: String,
        body: JSONObject? = null,
        onFailure: (ApiResult.Failure) -> Unit = {},
        onSuccess: (JSONObject) -> Unit,
    ) {
        val server = requireServer() ?: return
        // The session number is captured so a reply that arrives after forget or close changes no
        // state, not even busy.
        val session = sessionGeneration
        busy = true
        error = ""
        notice = ""
        api.request(server.api(path), body) { result ->
            if (session != sessionGeneration) return@request
            // busy and leaving are reset on every current reply, success or failure, before the
            // callbacks run.
            busy = false
            leaving = false
            when (result) {
                is ApiResult.Success -> onSuccess(result.body)
                is ApiResult.Failure -> {
                    error = result.message
                    onFailure(result)
                }
            }
        }
    }

    fun join(name: String) = send("join", json("code" to code, "name" to name)) { enter(it) }

    fun create(request: JSONObject) = send("create", request) { enter(it) }

    /**
     * The response must contain code, token and state; getString and getJSONObject throw if any is
     * missing. Prefs are written before connect so a restart can resume.
     */
    private fun enter(response: JSONObject) {
        val server = requireServer() ?: return
        serverInput = server.display
        code = response.getString("code")
        token = response.getString("token")
        reportedTasks = emptySet()
        prefs.edit().putString(KEY_SERVER, server.display).putString(KEY_CODE, code).putString(KEY_TOKEN, token).apply()
        apply(response.getJSONObject("state"))
        connect()
    }

    /**
     * The catalog is fetched alongside the state request when absent; if the server says the
     * session is gone, it is forgotten but the error stays visible.
     */
    private fun resumeRoom() {
        if (busy) return
        if (catalog == null) loadCatalog()
        send(
            "state",
            json("code" to code, "token" to token),
            onFailure = { if (SessionRules.isSessionGone(it)) forget(keepError = true) },
        ) { apply(it.getJSONObject("state")); connect() }
    }

    /** Gemeinsamer Aktions-Schlüssel: code, token und die Runde, die der Client gesehen hat. */
    fun action(path: String, vararg pairs: Pair<String, Any?>) {
        // While another request is running the action is dropped, not queued.
        if (busy) return
        val body = json(
            "code" to code, "token" to token,
            "round" to (state?.optInt("round") ?: 0),
            *pairs,
        )
        // Marks a leave so that a FORGET close arriving afterwards is treated as the player's own
        // exit rather than an eviction.
        leaving = path == "leave"
        send(path, body) { response ->
            if (response.optBoolean("left")) leaveLocally()
            else response.optJSONObject("state")?.let { apply(it) }
        }
    }

    fun report(taskId: String, reason: String, note: String) {
        if (busy) return
        val body = json("code" to code, "token" to token, "taskId" to taskId, "reason" to reason)
        // The note is sent trimmed and only when it has non-blank text.
        if (note.isNotBlank()) body.put("note", note.trim())
        send("report", body) {
            reportedTasks = reportedTasks + taskId
            notice = "Danke, die Frage wurde gemeldet."
        }
    }

    fun fetchSharedDeck(shareCode: String, onDeck: (JSONObject) -> Unit) {
        if (busy) return
        // No body is sent, and shareCode is inserted into the path unchanged.
        send("decks/shared/$shareCode") { response ->
            response.optJSONObject("deck")?.let(onDeck) ?: run { error = "Antwort ohne Deck." }
        }
    }

    // --- Zustandsanwendung & Autorität ---
    private fun apply(snapshot: JSONObject) {
        // Nie einen älteren Stand über einen neueren legen.
        if (state != null && snapshot.optLong("revision") < state!!.optLong("revision")) return
        // Equal revisions still replace the state and a missing revision counts as 0. Example:
        // serverNow 10 000 with local time 9 400 gives an offset of 600; without serverNow the
        // offset is about 0.
        serverOffset = snapshot.optLong("serverNow", System.currentTimeMillis()) - System.currentTimeMillis()
        state = snapshot
    }

    /**
     * The code field is kept in memory so the same room can be joined again, while prefs lose code
     * and token.
     */
    private fun forget(keepError: Boolean = false) {
        sessionGeneration += 1
        socketGeneration += 1
        main.removeCallbacks(reconnect)
        failedReconnects = 0
        leaving = false
        socket?.cancel(); socket = null
        token = ""
        state = null; connected = false; busy = false
        notice = ""; pendingInvite = null
        prefs.edit().remove(KEY_CODE).remove(KEY_TOKEN).apply()
        if (!keepError) error = ""
    }

    private var leaving = false
    /**
     * After leaving, the catalog is reloaded so the start screen has its data.
     */
    fun leaveLocally() { forget(); loadCatalog() }

    // --- Echtzeit ---
    private fun connect() {
        // Any pending reconnect and the old socket are cancelled before the generation is raised,
        // so only the new socket's callbacks count.
        if (token.isBlank()) return
        val server = requireServer() ?: return
        main.removeCallbacks(reconnect)
        socket?.cancel()
        val generation = ++socketGeneration
        val greeting = json("code" to code, "token" to token).toString()
        socket = api.webSocket(server.webSocket(), object : WebSocketListener() {
            private fun onCurrent(block: () -> Unit) {
                main.post { if (generation == socketGeneration) block() }
            }

            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(greeting)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Unparseable frames are ignored; any parsed message counts as proof the
                // connection works and clears the server-full notice.
                val message = runCatching { JSONObject(text) }.getOrNull() ?: return
                onCurrent {
                    connected = true; failedReconnects = 0
                    if (notice == SERVER_FULL) notice = ""
                    apply(message)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                onCurrent { connected = false; scheduleReconnect() }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close so the handshake completes and onClosed follows.
                webSocket.close(NORMAL_CLOSURE, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                onCurrent { onSocketClosed(code) }
            }
        })
    }

    private fun onSocketClosed(closeCode: Int) {
        connected = false
        when (SessionRules.onClose(closeCode)) {
            CloseAction.FORGET -> {
                // A FORGET close after the player's own leave returns to the start screen without
                // an error message.
                if (leaving) { leaveLocally(); return }
                sessionEnded(SESSION_GONE)
            }
            CloseAction.RETRY_LATER -> {
                notice = SERVER_FULL
                scheduleReconnect(SessionRules.SERVER_FULL_DELAY_MILLIS)
            }
            CloseAction.VERIFY -> scheduleReconnect()
        }
    }

    /**
     * Errors set after forget survive because forget clears error before this assignment.
     */
    private fun sessionEnded(message: String) {
        forget()
        error = message
        loadCatalog()
    }

    /**
     * The default delay is computed at call time and bumps failedReconnects, so each failure backs
     * off further; an explicit delay such as SERVER_FULL_DELAY_MILLIS leaves the counter unchanged.
     */
    private fun scheduleReconnect(delayMs: Long = SessionRules.reconnectDelayMillis(failedReconnects++)) {
        // Removing first keeps at most one reconnect pending. Example: with failedReconnects at 0
        // the delay is computed for 0 and the counter becomes 1.
        main.removeCallbacks(reconnect)
        main.postDelayed(reconnect, delayMs)
    }

    /** Vor einem WebSocket-Neuaufbau den Raum per HTTP befragen. */
    private fun verifyThenConnect() {
        if (token.isBlank()) return
        // Uses server directly instead of requireServer, so an invalid address silently stops
        // reconnecting without an error message; busy is not touched either.
        val server = server ?: return
        val session = sessionGeneration
        val socket = socketGeneration
        api.request(server.api("state"), json("code" to code, "token" to token)) { result ->
            if (session != sessionGeneration || socket != socketGeneration) return@request
            when (result) {
                is ApiResult.Success -> {
                    result.body.optJSONObject("state")?.let(::apply)
                    connect()
                }
                is ApiResult.Failure -> {
                    if (SessionRules.isSessionGone(result)) sessionEnded(result.message)
                    else scheduleReconnect()
                }
            }
        }
    }

    // --- Einladungslinks ---
    fun receiveInvite(text: String) {
        // Without a session the invite is used at once; with one, only an invite to a different
        // room or server waits for confirmation, and the same room is ignored.
        val invite = Invite.find(text, false) ?: run { error = "Kein gültiger GSCHICHTL!-Einladungslink."; return }
        if (token.isBlank()) useInvite(invite)
        else if (invite.code != code || invite.server != server) pendingInvite = invite
    }

    fun answerPendingInvite(accept: Boolean) {
        val invite = pendingInvite ?: return
        pendingInvite = null
        if (accept) useInvite(invite)
    }

    /**
     * The invite only fills in server and code and loads the catalog; joining still needs a
     * separate join call.
     */
    private fun useInvite(invite: Invite) {
        forget()
        serverInput = invite.server.display
        code = invite.code
        loadCatalog()
    }

    private companion object {
        /**
         * The server address is stored under the key "origin".
         */
        const val KEY_SERVER = "origin"
        const val KEY_CODE = "code"
        const val KEY_TOKEN = "token"
        const val NORMAL_CLOSURE = 1000
        const val SERVER_FULL = "Der Server ist gerade voll. Neuer Versuch in Kürze."
        const val SESSION_GONE = "Sitzung beendet: Du wurdest entfernt oder den Raum gibt es nicht mehr."
    }
}
