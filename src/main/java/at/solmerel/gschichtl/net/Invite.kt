package at.solmerel.gschichtl.net

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** A parsed invite link pointing at a server and a join code. */
data class Invite(val server: ServerUrl, val code: String) {
    companion object {
        private const val SENTENCE_END = ".,;:!?)"

        private val CODE = Regex("[0-9]{4}")

        // Everything up to a tag, quote or whitespace.
        private val LINK = Regex("https?://[^\\s<>\"]+", RegexOption.IGNORE_CASE)

        /**
         * Decodes both link shapes: the query form `<base>/?join=CODE`, where a
         * trailing `index.html` is dropped from the base, and the path form
         * `<base>/join/CODE`.
         */
        fun parse(link: String, allowHttp: Boolean): Invite? {
            val url = link.trim().toHttpUrlOrNull() ?: return null
            if (!ServerUrl.isAllowed(url, allowHttp)) return null

            val segments = url.encodedPathSegments.let { raw ->
                val cut = raw.indexOfLast { it.isNotEmpty() } + 1
                if (cut <= 0) emptyList() else raw.take(cut)
            }
            url.queryParameter("join")?.let { query ->
                if (!CODE.matches(query)) return null
                val base = if (segments.lastOrNull() == "index.html") segments.dropLast(1) else segments
                return Invite(ServerUrl.of(url, base).canonical(), query.uppercase())
            }
            if (segments.size >= 2 && segments[segments.size - 2] == "join") {
                val code = segments.last()
                if (!CODE.matches(code)) return null
                return Invite(ServerUrl.of(url, segments.dropLast(2)).canonical(), code.uppercase())
            }
            return null
        }

        /** Finds the first parseable invite link inside arbitrary text. */
        fun find(text: String, allowHttp: Boolean): Invite? =
            LINK.findAll(text).firstNotNullOfOrNull { match ->
                parse(match.value.trimEnd { it in SENTENCE_END }, allowHttp)
            }
    }
}
