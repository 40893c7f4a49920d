/*
 * STAND-IN, not the real game server (which can't be had here). It speaks the protocol that the app's
 * code reads (README, "The server's protocol") over HTTPS and a WebSocket, on 127.0.0.1:443 for the
 * online address api.game.example: stubs/hosts maps that host here, and its certificate, which the
 * build makes in target/stub-tls/server.p12, is also the test JVM's trust store. Rooms, answers, votes and scores are worked out
 * from what the players send; the questions come from stubs/questions.json and the room's own decks.
 */
package at.solmerel.gschichtl.stub

import at.solmerel.gschichtl.MODE_NAMES
import at.solmerel.gschichtl.objects
import at.solmerel.gschichtl.strings
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource

class GameServer : ExternalResource() {
    /** Live connections the server takes; one more is closed with 1013 (server full). */
    @Volatile var capacity = 50

    private val web = MockWebServer()
    private val lock = Any()
    private val rooms = mutableMapOf<String, Room>()
    private val reports = mutableListOf<JSONObject>()
    private val data = JSONObject(File("stubs/questions.json").readText())
    private val random = SecureRandom()
    private val timer = Executors.newSingleThreadScheduledExecutor()

    /** Requests answered so far, the WebSocket's upgrade included. */
    val requests get() = web.requestCount

    public override fun before() = start()
    public override fun after() = shutdown()

    fun start(port: Int = 443) {
        web.useHttps(tls().socketFactory, false)
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        web.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() {
        timer.shutdownNow()
        web.shutdown()
    }

    private class Refusal(val status: Int, message: String) : Exception(message)

    private fun refuse(message: String, status: Int = 400): Nothing = throw Refusal(status, message)

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        if (path.endsWith("/ws/game")) return MockResponse().withWebSocketUpgrade(Live())
        val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrDefault(JSONObject())
        val (status, answer) = try {
            200 to synchronized(lock) { api(path.substringAfter("/api/", ""), body) }
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("error", refusal.message)
        }
        return MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(answer.toString())
    }

    private fun api(action: String, body: JSONObject): JSONObject = when {
        action == "catalog" -> JSONObject()
            .put("modes", JSONArray(MODE_NAMES.map { (id, name) -> JSONObject().put("id", id).put("name", name) }))
            .put("decks", JSONArray(data.objects("decks").map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")) }))
            .put("features", JSONObject().put("sharing", true).put("reports", true))
        action == "create" -> create(body)
        action == "join" -> {
            val room = rooms[body.optString("code")] ?: refuse("Raum nicht gefunden")
            room.entered(room.add(body.optString("name")))
        }
        action.startsWith("decks/shared/") -> JSONObject().put(
            "deck",
            data.getJSONObject("shared").optJSONObject(action.substringAfterLast('/')) ?: refuse("Kein geteiltes Deck mit diesem Code", 404),
        )
        else -> {
            val room = rooms[body.optString("code")] ?: refuse("Raum nicht gefunden")
            val player = room.players.find { it.token == body.optString("token") } ?: refuse("Sitzung ungültig")
            room.command(action, player, body)
        }
    }

    /** Questions from the chosen catalog decks and the room's own decks, in the chosen modes. */
    private fun create(body: JSONObject): JSONObject {
        val settings = body.optJSONObject("settings") ?: refuse("Einstellungen fehlen")
        val modes = settings.strings("modes")
        val chosen = settings.strings("decks")
        val tasks = (data.objects("decks") + body.objects("customDecks"))
            .filter { it.getString("id") in chosen }
            .flatMap { deck -> deck.objects("entries").mapIndexed { index, entry -> JSONObject(entry.toString()).put("id", entry.optString("id", "${deck.getString("id")}-$index")) } }
            .filter { it.optString("mode") in modes && (settings.optBoolean("personal") || !it.optBoolean("personal")) }
            .shuffled(random)
            .take(settings.optInt("rounds", 5))
        if (tasks.isEmpty()) refuse("Keine Aufgaben für diese Spiele und Fragenpakete")
        val code = generateSequence { "%04d".format(random.nextInt(10_000)) }.first { it !in rooms }
        val room = Room(code, settings, tasks)
        val host = room.add(body.optString("name"))
        room.host = host
        rooms[code] = room
        return room.entered(host)
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private class Player(val name: String, val token: String, var spectator: Boolean) {
        var score = 0
        var gain = 0
        var answer: String? = null
        var vote: String? = null
        var canReclaim = false
        val sockets = mutableListOf<WebSocket>()

        fun submitted(phase: String) = if (phase == "write") answer != null else phase == "vote" && vote != null
    }

    private class Option(val text: String) {
        var truth = false
        val authors = mutableListOf<String>()
    }

    private inner class Room(val code: String, val settings: JSONObject, val tasks: List<JSONObject>) {
        val players = mutableListOf<Player>()
        lateinit var host: Player
        var phase = "lobby"
        var round = 0
        var revision = 0L
        var deadline = 0L
        var task = JSONObject()
        /** The Schwindler, or whose taste the Schmähbruder guesses. */
        var target = ""
        var options = listOf<Option>()
        val tvKey = hex(16)

        fun playing() = players.filter { !it.spectator }

        /** Who comes after the lobby only watches. */
        fun add(name: String): Player {
            val clean = name.trim()
            if (clean.isEmpty() || clean.length > 24) refuse("Bitte einen Namen mit 1 bis 24 Zeichen")
            if (players.any { it.name.equals(clean, ignoreCase = true) }) refuse("Der Name ist schon vergeben")
            return Player(clean, hex(16), phase != "lobby").also { players += it }
        }

        fun entered(player: Player): JSONObject {
            changed()
            return JSONObject().put("code", code).put("token", player.token).put("state", snapshot(player))
        }

        fun command(action: String, player: Player, body: JSONObject): JSONObject {
            if (action in setOf("submit", "vote", "skip", "next") && body.optInt("round") != round) refuse("Diese Runde ist schon vorbei")
            val host = player === host
            when (action) {
                "state" -> {}
                "start" -> if (host && phase == "lobby") nextRound() else refuse("Nur der Host startet das Spiel")
                "submit" -> {
                    if (phase != "write" || player.spectator) refuse("Jetzt wird nicht geschrieben")
                    player.answer = body.optString("answer").trim().take(240).ifEmpty { refuse("Leere Antwort") }
                    if (playing().all { it.answer != null }) toVote()
                }
                "vote" -> {
                    if (phase != "vote" || player.spectator) refuse("Jetzt wird nicht abgestimmt")
                    player.vote = options.find { it.text == body.optString("option") }?.text ?: refuse("Diese Antwort gibt es nicht")
                    if (playing().all { it.vote != null }) reveal()
                }
                "skip" -> when {
                    !host -> refuse("Nur der Host löst auf")
                    phase == "write" -> toVote()
                    phase == "vote" -> reveal()
                    else -> refuse("Hier gibt es nichts aufzulösen")
                }
                "next" -> when {
                    !host || phase != "reveal" -> refuse("Nur der Host geht weiter")
                    round < tasks.size -> nextRound()
                    else -> { phase = "final"; deadline = 0 }
                }
                "reclaim" -> {
                    if (!player.canReclaim) refuse("Die Host-Rolle kann nicht zurückgeholt werden")
                    player.spectator = false
                    player.canReclaim = false
                    this.host = player
                }
                "leave" -> {
                    leave(player)
                    return JSONObject().put("left", true)
                }
                "report" -> {
                    reports += body
                    return JSONObject()
                }
                else -> refuse("Unbekannte Aktion", 404)
            }
            if (action != "state") changed()
            return JSONObject().put("state", snapshot(player))
        }

        fun nextRound() {
            round += 1
            task = tasks[round - 1]
            phase = "write"
            options = emptyList()
            players.forEach { it.answer = null; it.vote = null; it.gain = 0 }
            val names = playing().map { it.name }
            target = if (task.getString("mode") in PERSONAL && names.isNotEmpty()) names.shuffled(random).first() else ""
            schedule(settings.optInt("seconds", 60))
        }

        /** The truth: the deck's answer, or what the Schwindler or the guessed player wrote. */
        fun truth(): String? =
            if (task.getString("mode") in PERSONAL) players.find { it.name == target }?.answer
            else task.optString("answer").ifEmpty { null }

        /** Each distinct answer once, the truth among them. */
        fun toVote() {
            val byText = linkedMapOf<String, Option>()
            playing().forEach { player ->
                player.answer?.let { byText.getOrPut(it.lowercase()) { Option(it) }.authors += player.name }
            }
            truth()?.let { byText.getOrPut(it.lowercase()) { Option(it) }.truth = true }
            options = byText.values.shuffled(random)
            phase = "vote"
            schedule(settings.optInt("voteSeconds", 40))
        }

        /** A vote for the truth gives 2; a vote for another answer gives its authors 1 each; who wrote the truth gets 1. */
        fun reveal() {
            val voters = playing()
            fun award(names: List<String>) = voters.filter { it.name in names }.forEach { it.gain += 1 }
            voters.forEach { it.gain = 0 }
            voters.forEach { voter ->
                val option = options.find { it.text == voter.vote } ?: return@forEach
                if (option.truth) voter.gain += 2 else award(option.authors - voter.name)
            }
            options.find { it.truth }?.let { award(it.authors - target) }
            voters.forEach { it.score += it.gain }
            phase = "reveal"
            deadline = 0
        }

        /** At the deadline the phase ends as if the host had skipped it. */
        fun schedule(seconds: Int) {
            deadline = System.currentTimeMillis() + seconds * 1_000L
            val (round, phase) = round to phase
            timer.schedule(Runnable {
                synchronized(lock) {
                    if (rooms[code] === this && this.round == round && this.phase == phase) {
                        if (phase == "write") toVote() else reveal()
                        changed()
                    }
                }
            }, seconds.toLong(), TimeUnit.SECONDS)
        }

        fun leave(player: Player) {
            players -= player
            player.sockets.forEach { it.close(4001, "Raum verlassen") }
            if (players.isEmpty()) rooms -= code
            else if (player === host) host = playing().firstOrNull() ?: players.first()
            changed()
        }

        /** The host's connection is gone: the role passes on, and the old host watches until reclaiming it. */
        fun dropped(player: Player) {
            if (player !== host || player.sockets.isNotEmpty() || rooms[code] !== this) return
            host = playing().firstOrNull { it !== player } ?: return
            player.spectator = true
            player.canReclaim = true
            changed()
        }

        fun changed() {
            revision += 1
            players.forEach { player -> player.sockets.forEach { it.send(snapshot(player).toString()) } }
        }

        fun snapshot(player: Player): JSONObject {
            val reveal = phase == "reveal" || phase == "final"
            val state = JSONObject()
                .put("revision", revision).put("serverNow", System.currentTimeMillis())
                .put("round", round).put("phase", phase).put("deadline", deadline)
                .put("role", if (player.spectator) "spectator" else if (player === host) "host" else "player")
                .put("canReclaim", player.canReclaim)
            if (player === host) state.put("tvKey", tvKey)
            if (!player.spectator) {
                state.put("me", JSONObject().put("name", player.name).put("submitted", player.submitted(phase)).put("ownAnswer", player.answer.orEmpty()))
            }
            state.put("players", JSONArray(playing().map {
                JSONObject().put("name", it.name).put("avatar", it.name.take(1).uppercase()).put("score", it.score)
                    .put("gain", it.gain).put("submitted", it.submitted(phase)).put("answer", if (reveal) it.answer.orEmpty() else "")
            }))
            if (round > 0) state.put("question", question(player, reveal))
            if (phase != "lobby" && phase != "write") {
                state.put("options", JSONArray(options.map { option ->
                    JSONObject().put("text", option.text).apply {
                        if (reveal) {
                            put("truth", option.truth).put("authors", JSONArray(option.authors))
                            put("voters", JSONArray(playing().filter { it.vote == option.text }.map { it.name }))
                        }
                    }
                }))
            }
            return state
        }

        fun question(player: Player, reveal: Boolean): JSONObject {
            val mode = task.getString("mode")
            val question = JSONObject().put("mode", mode).put("kind", task.optString("kind", "text"))
                .put("text", task.getString("text")).put("taskId", task.getString("id"))
                .put("choices", task.optJSONArray("choices") ?: JSONArray()).put("items", task.optJSONArray("items") ?: JSONArray())
            if (mode == "schwindler") {
                question.put("impostor", player.name == target)
                if (player.name != target || reveal) question.put("secret", task.optString("secret"))
                if (reveal) question.put("target", target)
            }
            if (mode == "schmaehbruder") question.put("target", target)
            val answer = if (mode == "schwindler") task.optString("secret") else truth()
            return question.put("answer", if (reveal && answer != null) answer else JSONObject.NULL)
        }
    }

    /** ws/game: the greeting {code, token} binds the socket to its player, who then gets every snapshot. */
    private inner class Live : WebSocketListener() {
        private var room: Room? = null
        private var player: Player? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(lock) {
                if (player != null) return
                val hello = runCatching { JSONObject(text) }.getOrNull() ?: return
                val room = rooms[hello.optString("code")]
                val player = room?.players?.find { it.token == hello.optString("token") }
                when {
                    room == null || player == null -> webSocket.close(4001, "Sitzung ungültig")
                    rooms.values.sumOf { r -> r.players.sumOf { it.sockets.size } } >= capacity -> webSocket.close(1013, "Server voll")
                    else -> {
                        this.room = room
                        this.player = player
                        player.sockets += webSocket
                        webSocket.send(room.snapshot(player).toString())
                    }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) {
            synchronized(lock) {
                val player = player ?: return
                player.sockets -= webSocket
                room?.dropped(player)
            }
        }
    }

    private companion object {
        val PERSONAL = setOf("schwindler", "schmaehbruder")

        /** The stand-in's certificate for api.game.example, made by the build (build/android.py). */
        fun tls(): SSLContext {
            val password = "gschichtl".toCharArray()
            val store = KeyStore.getInstance("PKCS12")
            File(System.getProperty("stub.tls", "target/stub-tls"), "server.p12").inputStream().use { store.load(it, password) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }
    }
}
