/*
 * Settings screens with German titles, each mapped to the screen one level above it.
 */
package at.solmerel.gschichtl.ui

enum class SettingsPage(val title: String) {
    ROOT("Einstellungen"),
    CONNECTION("Verbindung"),
    PERMISSIONS("Berechtigungen"),
    INFO("Info"),
    APP_INFO("App-Info"),
    DEVELOPER_INFO("Entwicklerinfo");

    val parent: SettingsPage
        get() = when (this) {
            // ROOT returns itself, so going up from the top stays on ROOT.
            ROOT -> ROOT
            CONNECTION,
            PERMISSIONS,
            INFO -> ROOT
            APP_INFO,
            DEVELOPER_INFO -> INFO
        }
}
