/*
 * Drives the decks screen of the running app: importing a file through the picker result,
 * exporting to a file, removing a deck, the error for a bad file, loading a shared deck by its
 * code, and opening the web editor.
 */
package at.solmerel.gschichtl

import android.net.Uri
import android.content.Intent
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DecksTest : Harness() {
    private fun openDecks() {
        launch()
        click("Decks")
        waitFor("Noch keine eigenen Decks.")
    }

    /**
     * Writes the text to a temporary file, then answers the picker intent that the import icon
     * started with that file's Uri.
     */
    private fun import(text: String) {
        val file = File.createTempFile("decks", ".json").apply { writeText(text) }
        clickIcon("Decks importieren")
        answerStarted(Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun importExportAndRemove() {
        openDecks()
        val deck = json("id" to "custom-" + "cd".repeat(16), "name" to "Hausdeck", "entries" to JSONArray(listOf(json("mode" to "gschichtl", "text" to "Was ist ein Gspusi?"))))
        import(json("version" to 1, "decks" to JSONArray(listOf(deck))).toString())
        waitFor("Hausdeck")
        val out = File.createTempFile("export", ".json")
        clickIcon("Decks exportieren")
        // Export asks Android to create a document; answering with a file Uri is what makes the
        // app write to it.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answerStarted(Intent().setData(Uri.fromFile(out))).action)
        // The write can finish after the result is handed back, so the test waits until the file
        // is not empty.
        ui.waitUntil { out.length() > 0 }
        assertTrue(out.readText().contains("Hausdeck"))
        clickIcon("Entfernen")
        waitFor("Noch keine eigenen Decks.")
    }

    @Test
    fun badFileShowsItsError() {
        openDecks()
        import(json("version" to 2, "decks" to JSONArray()).toString())
        // The version error is shown with an "Import:" prefix.
        waitFor("Import: Unbekannte Deck-Version")
    }

    @Test
    fun sharedDeckLoadsByCode() {
        openDecks()
        // The card shows once the catalog says the server shares decks.
        waitFor("Geteiltes Deck laden")
        // The code is typed in lower case and the deck still loads.
        type("Share-Code (z. B. AB2K9F)", "ab2k9f")
        click("Laden")
        waitFor("Deck „Stammtisch-Klassiker“ importiert.")
        waitFor("Stammtisch-Klassiker")
    }

    @Test
    fun deckEditorOpensInTheBrowser() {
        openDecks()
        click("Deck-Editor im Browser öffnen")
        // The editor opens as a started intent whose data is the editor page's address.
        assertEquals("https://play.game.example/play/decks.html", nextStarted().dataString)
    }
}
