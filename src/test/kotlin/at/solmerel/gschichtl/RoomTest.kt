/*
 * End-to-end room tests, with the app as one player and post() acting as the second. They cover a
 * full two-round game, sharing from the lobby and the Cast attempt, the host role passing and
 * being reclaimed, a session ended from elsewhere, and a full server.
 */
package at.solmerel.gschichtl

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import at.solmerel.gschichtl.net.ServerUrl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class RoomTest : Harness() {
    /**
     * The first click opens the confirmation; the second must target the button inside the dialog,
     * because both carry the same text.
     */
    private fun confirmSkip() {
        click("Jetzt auflösen")
        ui.onNode(hasText("Jetzt auflösen") and hasAnyAncestor(isDialog())).performClick()
    }

    @Test
    fun wholeRoomFromLobbyToFinalStandings() {
        launch()
        click("Spiel erstellen")
        waitFor("Fragenpakete")
        click("Gschichtl")
        click("Gscheiterl")
        type("Dein Name", "Ferdl")
        click("Stammtisch eröffnen")
        waitFor("Raumcode")
        val code = session("code")
        val resi = post("join", json("code" to code, "name" to "Resi"))
        waitFor("Am Tisch (2)")
        click("Spiel starten")
        waitFor("Runde 1")

        // The second player's own state is fetched to learn the question's choices.
        val question = post("state", json("code" to code, "token" to resi.getString("token"))).getJSONObject("state").getJSONObject("question")
        val choices = question.strings("choices")
        // The true answer is picked by task id; getValue throws, and so fails the test, for any
        // other task.
        val truth = mapOf("std-2" to "Merkur", "at-2" to "Graz").getValue(question.getString("taskId"))
        // The app answers with the first choice and the second player with the second; then the
        // app votes for the truth and the second player votes for the app's answer.
        click(choices[0])
        waitFor("Abgegeben ✓")
        post("submit", json("code" to code, "token" to resi.getString("token"), "round" to 1, "answer" to choices[1]))
        waitFor("Welche Antwort stimmt?")
        click(truth)
        waitFor("Abgestimmt ✓")
        post("vote", json("code" to code, "token" to resi.getString("token"), "round" to 1, "option" to choices[0]))
        waitFor("Punktestand")
        waitFor("Stimmen: Ferdl")

        click("Frage melden")
        click("Melden")
        waitFor("Danke, die Frage wurde gemeldet.")
        waitFor("Frage gemeldet.")

        click("Nächste Runde")
        waitFor("Runde 2")
        confirmSkip()
        waitFor("Welche Antwort stimmt?")
        confirmSkip()
        waitFor("Punktestand")
        click("Nächste Runde")
        waitFor("Schmähkaiser")
        waitFor("Endstand")
        // Ferdl found the truth (2) and Resi's vote went to Ferdl's answer or to the truth he wrote (1).
        val final = post("state", json("code" to code, "token" to resi.getString("token"))).getJSONObject("state")
        assertEquals(listOf("Ferdl" to 3), final.objects("players").filter { it.getString("name") == "Ferdl" }.map { "Ferdl" to it.getInt("score") })
        // The winner is named above the standings.
        ui.onAllNodesWithText("Ferdl").assertCountEquals(2)
        ui.onAllNodesWithText("Resi").assertCountEquals(1)

        // Leaving leads to the farewell screen and clears the saved token.
        clickIcon("Raum verlassen")
        waitFor("Servus!")
        assertEquals("", session("token"))
    }

    @Test
    fun lobbySharesTheJoinLinkAndTriesCast() {
        val room = createRoom(host = "Ferdl")
        resume(room)
        click("Link teilen")
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT, and its text is the join link.
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://play.game.example/play/join/${room.getString("code")}", shared.getStringExtra(Intent.EXTRA_TEXT))
        // No Cast device or Play services here: the attach reports its error.
        click("Mit Cast-TV verbinden")
        // The failure appears as the top-bar error icon.
        ui.waitUntil { ui.onAllNodesWithContentDescription("Fehler").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun spectatorReclaimsTheHostRole() {
        val room = createRoom(host = "Ferdl")
        resume(room)
        val resi = post("join", json("code" to room.getString("code"), "name" to "Resi"))
        // The host's live connection stands ("Live" follows its first message), so closing the app drops it.
        waitFor("Live")
        closeApp()
        // Gone from the room, the host's role passes on.
        val check = json("code" to room.getString("code"), "token" to resi.getString("token"))
        // Polls every 50 ms for up to 10 s until the second player holds the host role; if that
        // never happens, the spectator check below fails.
        val until = System.currentTimeMillis() + 10_000
        while (post("state", check).getJSONObject("state").getString("role") != "host" && System.currentTimeMillis() < until) Thread.sleep(50)
        // The saved session is still in place, so the app returns to the room as a spectator.
        launch()
        waitFor("Du schaust zu")
        click("Host-Rolle zurückholen")
        waitFor("Spiel starten")
    }

    @Test
    fun removedPlayerSeesSessionGone() {
        val code = createRoom().getString("code")
        joinFromApp(code, "Ferdl")
        waitFor("Live")
        // The same player leaves from another device: the server closes this one's socket with 4001.
        post("leave", json("code" to code, "token" to session("token"), "round" to 0))
        waitFor("Sitzung beendet")
        // The server origin stays saved even after the session has ended.
        assertEquals(ServerUrl.DEFAULT, session("origin"))
    }

    @Test
    fun fullServerShowsItsNotice() {
        // With a capacity of 0, the join is refused with the "server full" notice.
        server.capacity = 0
        joinFromApp(createRoom().getString("code"), "Ferdl")
        waitFor("Der Server ist gerade voll")
    }
}
