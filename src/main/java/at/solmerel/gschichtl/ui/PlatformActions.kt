package at.solmerel.gschichtl.ui

/**
 * Hooks the shared UI calls for work done by the platform.
 */
interface PlatformActions {
    fun shareText(text: String)
    fun openInBrowser(url: String)
    // Opens the QR scanner.
    fun scanQrCode()
    // Attaches a cast session identified by the given TV token.
    fun attachCast(tvToken: String)
    fun importDecks()
    fun exportDecks()
}
