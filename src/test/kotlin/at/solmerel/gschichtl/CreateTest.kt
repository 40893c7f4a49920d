/*
 * Opens a room through the app's create screen with a saved own deck, then starts the game and
 * expects that deck's single question to appear with a running timer.
 */
package at.solmerel.gschichtl

import org.json.JSONArray
import org.junit.Test

class CreateTest : Harness() {
    @Test
    fun modesDecksRulesAndNameOpenARoom() {
        val deck = json(
            "id" to "custom-" + "ab".repeat(16), "name" to "Hausdeck",
            "entries" to JSONArray(listOf(json("mode" to "wappler", "kind" to "estimate", "text" to "Wie viele Stufen hat der Stephansdom-Turm?", "answer" to "343"))),
        )
        // The deck is written before launch, and commit saves it synchronously, so the app finds
        // it when it starts. Its id is "custom-" followed by 32 hex characters, the form DeckStore
        // accepts.
        context.getSharedPreferences("own-decks", 0).edit().putString("decks", JSONArray(listOf(deck)).toString()).commit()
        launch()
        click("Spiel erstellen")
        waitFor("Fragenpakete")
        click("Gschichtl")
        click("Wappler")
        click("Standard")
        click("Österreich")
        click("Hausdeck")
        click("10")
        click("90")
        click("Persönliche Aufgaben erlauben")
        type("Dein Name", "Ferdl")
        click("Stammtisch eröffnen")
        waitFor("Raumcode")
        click("Spiel starten")
        // The own deck went along; it is the only one chosen.
        waitFor("Wie viele Stufen hat der Stephansdom-Turm?")
        // waitFor matches substrings, so any countdown that starts with 8 passes, for example
        // "Noch 89 s".
        waitFor("Noch 8")
    }
}
