/*
 * Keeps user-made decks as a JSON array string in SharedPreferences and mirrors them in Compose
 * state, so readers of decks recompose on change. Loading happens once at construction, and every
 * change goes through save. File imports pass through a byte cap, a version check, and then add's
 * validation and id deduplication. export writes the same versioned format that importFile reads.
 */
package at.solmerel.gschichtl

import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class DeckStore(private val prefs: SharedPreferences) {
    private val decksState = mutableStateOf(load())
    val decks: List<JSONObject> get() = decksState.value

    private fun load(): List<JSONObject> =
        runCatching {
            // Unparsable or non-object stored data falls back to an empty list rather than failing
            // construction.
            val array = JSONArray(prefs.getString(KEY, "[]") ?: "[]")
            List(array.length()) { array.getJSONObject(it) }
        }.getOrDefault(emptyList())

    private fun save(value: List<JSONObject>) {
        // State is updated first, and apply then writes to preferences asynchronously.
        decksState.value = value
        prefs.edit().putString(KEY, JSONArray(value).toString()).apply()
    }

    fun add(incoming: List<JSONObject>) {
        // Counts stored plus incoming decks. For example, 25 stored and 6 incoming gives 31, above
        // 30, so the import is rejected, as is an empty import.
        if (incoming.isEmpty() || incoming.size + decks.size > MAX_DECKS) {
            throw IllegalArgumentException("Maximal 30 eigene Decks")
        }
        val used = decks.map { it.text("id") }.toMutableSet()
        val imported = incoming.map { deck ->
            val id = deck.text("id")
            // Any failing check aborts the whole import, since nothing is saved until every deck
            // has passed.
            require(id.matches(ID) && deck.text("name").isNotBlank() && deck.text("name").length <= 60) { "Ungültiges Deck" }
            val entries = deck.objects("entries")
            require(entries.size in 1..150 && entries.all { MODE_NAMES.containsKey(it.text("mode")) }) { "Ungültige Aufgaben" }
            // An id already stored or used earlier in this import gets a fresh custom id with 32
            // hex characters, which still matches ID. The incoming object itself is changed.
            if (!used.add(id)) {
                deck.put("id", "custom-${UUID.randomUUID().toString().replace("-", "")}")
                used.add(deck.text("id"))
            }
            deck
        }
        save(decks + imported)
    }

    fun remove(id: String) {
        save(decks.filterNot { it.text("id") == id })
    }

    fun export(): ByteArray = json("version" to 1, "decks" to JSONArray(decks)).toString(2).toByteArray(Charsets.UTF_8)

    fun importFile(input: InputStream) {
        val imported = JSONObject(String(readLimited(input), Charsets.UTF_8))
        require(imported.optInt("version") == 1) { "Unbekannte Deck-Version" }
        add(imported.objects("decks"))
    }

    private fun readLimited(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return output.toByteArray()
            output.write(buffer, 0, read)
            // The check runs after writing, so reading can exceed the cap by up to one buffer
            // before it throws.
            if (output.size() > MAX_FILE_BYTES) throw IllegalArgumentException("Datei zu groß")
        }
    }

    private companion object {
        const val KEY = "decks"
        const val MAX_DECKS = 30
        const val MAX_FILE_BYTES = 2_000_000
        val ID = Regex("custom-[a-f0-9]{32}")
    }
}
