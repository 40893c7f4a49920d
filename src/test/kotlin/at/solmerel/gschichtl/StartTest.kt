/*
 * Checks the start paths: the hub loading the catalog, a saved session resuming its room, and
 * discarding a saved session whose server can't be reached, which must clear the stored token.
 */
package at.solmerel.gschichtl

import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : Harness() {
    @Test
    fun hubLoadsTheCatalog() {
        launch()
        waitFor("Servus! Was wollt's spielen?")
        click("Einstellungen")
        waitFor("Verbunden")
    }

    @Test
    fun savedSessionResumesTheRoom() {
        val code = createRoom().getString("code")
        // The join response is handed to `resume` as the saved session, so the app starts inside
        // that room.
        resume(post("join", json("code" to code, "name" to "Ferdl")))
        waitFor("Raumcode $code")
        waitFor("Live")
    }

    @Test
    fun discardingTheSavedSessionReturnsToTheHub() {
        // The saved server can't be reached, so the saved-session view stays.
        resume(json("code" to "1234", "token" to "abc"), origin = "https://offline.game.example")
        waitFor("Verbindung fehlgeschlagen")
        click("Gespeicherte Sitzung verwerfen")
        waitFor("Servus!")
        assertEquals("", session("token"))
    }
}
