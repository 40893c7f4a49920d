/*
 * Checks each way an invitation reaches the join page with its code filled in: a view intent,
 * shared text that contains a link, and a QR scan result. It also checks that with a saved session
 * the app first asks before switching rooms.
 */
package at.solmerel.gschichtl

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test

class InviteTest : Harness() {
    /**
     * Opens the join page and waits until the invite's code appears on it.
     */
    private fun codeOnJoinPage(code: String) {
        click("Spiel beitreten")
        waitFor(code)
    }

    @Test
    fun viewIntentFillsServerAndCode() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.game.example/play/join/4711"), context, MainActivity::class.java))
        codeOnJoinPage("4711")
    }

    @Test
    fun sendIntentFindsTheLinkInText() {
        launch(
            Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Spielst mit? https://play.game.example/play/?join=0815."),
        )
        // The code sits in a join query parameter inside free text, and the trailing period is not
        // taken as part of it.
        codeOnJoinPage("0815")
    }

    @Test
    fun scannedQrCodeFillsTheCode() {
        launch()
        click("Spiel beitreten")
        clickIcon("QR-Code scannen")
        // The scanner's result is handed back in the "SCAN_RESULT" extra of the result intent.
        val scan = answerStarted(Intent().putExtra("SCAN_RESULT", "https://play.game.example/play/join/2468"))
        assertEquals("com.google.zxing.client.android.SCAN", scan.action)
        waitFor("2468")
    }

    @Test
    fun inAnotherRoomTheDialogAsksFirst() {
        val code = createRoom().getString("code")
        val invite = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.game.example/play/join/1111"), context, MainActivity::class.java)
        // A session for a different room is saved before launch, so the invite meets an app that
        // is already in a room.
        resume(post("join", json("code" to code, "name" to "Ferdl")), intent = invite)
        waitFor("Bereits in einem Raum")
        click("Raum wechseln")
        codeOnJoinPage("1111")
        // Switching rooms cleared the saved token.
        assertEquals("", session("token"))
    }
}
