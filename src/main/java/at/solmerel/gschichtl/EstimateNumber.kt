package at.solmerel.gschichtl

import java.math.BigDecimal

object EstimateNumber {
    private const val MAX_LENGTH = 40

    /**
     * "1.500" matches here and parses as 1500, not 1.5. "1.234,5" becomes 1234.5.
     */
    private val GROUPED = Regex("[+-]?[0-9]{1,3}([.' ][0-9]{3})+(,[0-9]+)?")
    private val PLAIN = Regex("[+-]?[0-9]+([.,][0-9]+)?")
    private val SEPARATORS = Regex("[.' ]")

    /**
     * Parses an entered number. German thousand grouping
     * ("4.000.000") must be distinguished from a decimal comma ("3,5"): grouped
     * input only matches when every group after the first has exactly three digits
     * AND there is at least one group separator.
     */
    fun parse(input: String): BigDecimal? {
        val text = input.trim()
        // The length cap keeps very long input away from BigDecimal.
        if (text.length > MAX_LENGTH) return null
        val normalized = when {
            GROUPED.matches(text) -> text.replace(SEPARATORS, "")
            PLAIN.matches(text) -> text
            else -> return null
        }.replace(',', '.')
        return BigDecimal(normalized)
    }

    /** Shows the parsed value with a decimal comma, or a hint when the input is no number. */
    fun preview(input: String): String {
        val value = parse(input) ?: return "keine gültige Zahl"
        // Zero always shows as "0", so input like "0,00" prints no scale. "2,50" shows "= 2,5".
        val display = if (value.signum() == 0) "0" else value.stripTrailingZeros().toPlainString()
        return "= ${display.replace('.', ',')}"
    }
}
