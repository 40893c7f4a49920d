package at.solmerel.gschichtl.net

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A normalized base of the server, i.e. the folder that holds `api/` and
 * `ws/game`: the origin (`https://host`) or a path prefix
 * (`http://host:8090/gschichtl`).
 */
data class ServerUrl(val base: HttpUrl) {
    /** Stored and shown without a trailing slash. */
    val display: String get() = base.toString().removeSuffix("/")

    /** Builds `<base>/api/<path>`. */
    fun api(path: String): HttpUrl = relative("api/$path")

    /** Builds `<base>/ws/game`. */
    fun webSocket(): HttpUrl = relative("ws/game")

    /**
     * Base for browser-facing links. The default API base maps to the play
     * client's `/play/` path.
     */
    val browserBase: HttpUrl
        get() {
            if (display == DEFAULT) return PLAY.toHttpUrl().newBuilder().addPathSegment("").build()
            return base
        }

    fun deckEditor(): HttpUrl = browserBase.newBuilder().addPathSegments("decks.html").build()

    /** QR and share payload. */
    fun joinLink(code: String): String =
        browserBase.newBuilder().addPathSegments("join/$code").build().toString()

    /** The key travels in the fragment, which browsers never send to the server. */
    fun tvLink(code: String, key: String): String =
        browserBase.newBuilder()
            .addQueryParameter("tv", code)
            .encodedFragment("key=$key")
            .build()
            .toString()

    /** Normalizes official aliases back to the default server. */
    fun canonical(): ServerUrl = if (isOfficialAlias(display)) parse(DEFAULT, false)!! else this

    private fun relative(path: String): HttpUrl =
        base.newBuilder().addPathSegments(path).build()

    companion object {
        const val DEFAULT = "https://api.game.example/gschichtl"
        const val FORMER_DEFAULT = "https://legacy.game.example"
        const val PLAY = "https://play.game.example/play"

        fun isOfficialAlias(input: String): Boolean =
            input.trim().trimEnd('/').lowercase() in setOf(PLAY, FORMER_DEFAULT)

        /**
         * Accepts `host[:port][/path]` with an optional scheme. Bare input
         * defaults to `https://`, except private IPv4 hosts, which default to
         * `http://`.
         */
        fun parse(input: String, allowHttp: Boolean): ServerUrl? {
            val trimmed = input.trim()
            if (trimmed.isEmpty()) return null
            val withScheme = when {
                "://" in trimmed -> trimmed
                trimmed.substringBefore('/').substringBefore(':').let(::isPrivateIpv4) -> "http://$trimmed"
                else -> "https://$trimmed"
            }
            val url = withScheme.toHttpUrlOrNull() ?: return null
            if (!isAllowed(url, allowHttp)) return null
            // Query and fragment are not part of a server base.
            if (url.query != null || url.fragment != null) return null
            return of(url, url.encodedPathSegments)
        }

        /**
         * A server is reachable only over https, with [allowHttp], or on a
         * private IPv4 host; credentials in the URL are refused.
         */
        internal fun isAllowed(url: HttpUrl, allowHttp: Boolean): Boolean =
            url.username.isEmpty() && url.password.isEmpty() &&
                (url.isHttps || allowHttp || isPrivateIpv4(url.host))

        fun isPrivateIpv4(host: String): Boolean {
            val octets = host.split('.')
            if (octets.size != 4 ||
                octets.any { it.length !in 1..3 || !it.all(Char::isDigit) }
            ) return false
            val (a, b) = octets.map { it.toInt() }.let {
                if (it.any { octet -> octet > 255 }) return false
                it[0] to it[1]
            }
            return a == 10 || (a == 172 && b in 16..31) || (a == 192 && b == 168)
        }

        internal fun of(url: HttpUrl, segments: List<String>): ServerUrl {
            val path = segments.filter { it.isNotEmpty() }.joinToString("") { "/$it" } + "/"
            return ServerUrl(url.newBuilder().encodedPath(path).query(null).fragment(null).build())
        }
    }
}
