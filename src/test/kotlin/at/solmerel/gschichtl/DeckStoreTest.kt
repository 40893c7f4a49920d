/*
 * Unit tests of DeckStore on the "own-decks" preferences: rejection of invalid decks, the cap on
 * the number of decks, fresh ids when ids clash, and export and import through a file, including
 * the version and size checks.
 */
package at.solmerel.gschichtl

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import android.os.Looper
import java.io.ByteArrayInputStream
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeckStoreTest {
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("own-decks", 0)

    /**
     * Builds a deck with one entry of the given mode and the text "?".
     */
    private fun deck(id: String, name: String = "Deck", mode: String = "gschichtl") =
        json("id" to id, "name" to name, "entries" to JSONArray(listOf(json("mode" to mode, "text" to "?"))))

    /** Lets Compose's global snapshot manager take the writes before the main looper is reset. */
    @After
    fun applyWrites() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Writes n in hex, padded to 32 digits: id(30) is "custom-" followed by 30 zeros and "1e".
     */
    private fun id(n: Int) = "custom-" + n.toString(16).padStart(32, '0')

    @Test
    fun limitsAndIds() {
        val store = DeckStore(prefs)
        // An empty list, an id that is not 32 hex digits, a blank name and an unknown mode are
        // each rejected.
        assertThrows(IllegalArgumentException::class.java) { store.add(emptyList()) }
        assertThrows(IllegalArgumentException::class.java) { store.add(listOf(deck("custom-xyz"))) }
        assertThrows(IllegalArgumentException::class.java) { store.add(listOf(deck(id(1), name = " "))) }
        assertThrows(IllegalArgumentException::class.java) { store.add(listOf(deck(id(1), mode = "bingo"))) }
        // A failed import saves nothing of it.
        assertThrows(IllegalArgumentException::class.java) { store.add(listOf(deck(id(1)), deck("custom-bad"))) }
        // The batch above held one valid deck, yet nothing was saved, so add checks the whole
        // batch before writing.
        assertEquals(0, store.decks.size)
        // Thirty decks are accepted and a thirty-first is refused.
        store.add((1..30).map { deck(id(it)) })
        assertThrows(IllegalArgumentException::class.java) { store.add(listOf(deck(id(31)))) }
        store.remove(id(30))
        // A new store on the same preferences sees 29, so the removal was saved.
        assertEquals(29, DeckStore(prefs).decks.size)
    }

    @Test
    fun clashingIdsGetFreshOnes() {
        val store = DeckStore(prefs)
        store.add(listOf(deck(id(1))))
        // All three decks share id(1); the later ones receive new random ids in the same format,
        // so three distinct ids remain.
        store.add(listOf(deck(id(1), "B"), deck(id(1), "C")))
        val ids = store.decks.map { it.text("id") }
        assertEquals(3, ids.toSet().size)
        ids.forEach { assertEquals(true, it.matches(Regex("custom-[a-f0-9]{32}"))) }
        assertNotEquals(id(1), ids[1])
    }

    @Test
    fun fileVersionAndSize() {
        val store = DeckStore(prefs)
        store.add(listOf(deck(id(1), "Hausdeck")))
        val exported = store.export()
        store.remove(id(1))
        // The bytes from export import back to the same deck name.
        store.importFile(ByteArrayInputStream(exported))
        assertEquals(listOf("Hausdeck"), store.decks.map { it.text("name") })
        // A file with version 2 is refused.
        assertThrows(IllegalArgumentException::class.java) { store.importFile(ByteArrayInputStream("""{"version":2,"decks":[]}""".toByteArray())) }
        // This is one byte over 2,000,000. Since spaces alone are not valid JSON either, the
        // expected message is what shows that the size check is the one that fired.
        val huge = ByteArray(2_000_001) { ' '.code.toByte() }
        assertEquals("Datei zu groß", assertThrows(IllegalArgumentException::class.java) { store.importFile(ByteArrayInputStream(huge)) }.message)
    }
}
