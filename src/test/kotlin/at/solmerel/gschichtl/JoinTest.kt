/*
 * Joins a room through the app: a valid code shows the room with both players, and an unknown code
 * shows the server's error, which the top-bar icon dismisses.
 */
package at.solmerel.gschichtl

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class JoinTest : Harness() {
    @Test
    fun rightCodeAndNameEnterTheRoom() {
        val code = createRoom().getString("code")
        joinFromApp(code, "Ferdl")
        waitFor("Raumcode $code")
        // Two players: the one who opened the room over the protocol, and the app's player.
        waitFor("Am Tisch (2)")
        ui.onNodeWithText("Resi").assertExists()
    }

    @Test
    fun wrongCodeShowsTheServersErrorInTopBarAndMessageArea() {
        joinFromApp("9999", "Ferdl")
        waitFor("Raum nicht gefunden")
        // The top bar's sign of the error dismisses it.
        clickIcon("Fehler")
        // Once dismissed, the text is gone from the message area as well as from the top bar.
        ui.waitUntil { ui.onAllNodesWithText("Raum nicht gefunden").fetchSemanticsNodes().isEmpty() }
    }
}
