package at.solmerel.gschichtl

/**
 * Normalizes a hand-typed share code: uppercase, strip whitespace and dashes, fold
 * O to 0 and I/L to 1. Anything still invalid is rejected (null).
 */
object ShareCode {
    /**
     * Six characters from 0-9 and A-Z except I, L, O, U; U is not folded, so it stays rejected.
     */
    private val VALID = Regex("[0-9A-HJKMNP-TV-Z]{6}")

    fun normalize(input: String): String? {
        val code = input.uppercase()
            .filterNot { it.isWhitespace() || it == '-' }
            .replace('O', '0')
            .replace('I', '1')
            .replace('L', '1')
        return code.takeIf { it.matches(VALID) }
    }
}
