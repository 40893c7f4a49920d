/*
 * Builds the Compose screens for setting up a game room: picking game modes and question decks,
 * setting rules and the host name, and managing the user's own decks. CreateRoom merges the
 * catalog's decks with those held in DeckStore and sends a JSON create request through
 * GameController. OwnDecks toggles the same RoomSetup deck selection that CreateRoom reads, and
 * removes decks from the store. SharedDeckImport fetches a deck by share code into the store, and
 * DeckActions hands importing and exporting to PlatformActions.
 */
package at.solmerel.gschichtl.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import at.solmerel.gschichtl.DeckStore
import at.solmerel.gschichtl.GameController
import at.solmerel.gschichtl.ShareCode
import at.solmerel.gschichtl.json
import at.solmerel.gschichtl.objects
import at.solmerel.gschichtl.text

import com.composables.icons.lucide.Download
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Trash2
import com.composables.icons.lucide.Upload

import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun CreateRoom(
    game: GameController,
    catalog: JSONObject,
    deckStore: DeckStore,
    setup: RoomSetup,
) {
    val catalogDecks = catalog.objects("decks")
    val allDecks = catalogDecks + deckStore.decks
    // Keeps only the selected ids that still match a catalog or stored deck, so a stale id left in
    // setup is neither sent nor counted toward enabling the button. Example: setup.decks {a, x}
    // with available ids {a, b} gives selected {a}.
    val selected = setup.decks.intersect(allDecks.map { it.text("id") }.toSet())

    SectionCard("Spiele", "Mehrere gewählt = Stammtisch-Mix.") {
        ChipGroup(
            items = catalog.objects("modes").map { it.getString("id") to it.getString("name") },
            isSelected = { it in setup.modes },
            onToggle = { id, on -> setup.modes = if (on) setup.modes + id else setup.modes - id },
        )
    }

    SectionCard("Fragenpakete", "Worüber gespielt wird – kombinierbar.") {
        ChipGroup(
            items = allDecks.map { it.text("id") to it.text("name") },
            isSelected = { it in setup.decks },
            onToggle = setup::toggleDeck,
        )
    }

    SectionCard("Regeln") {
        IntPicker("Runden", listOf(5, 10, 15, 20), setup.rounds) { setup.rounds = it }
        IntPicker("Antwortzeit (Sek.)", listOf(30, 60, 90), setup.seconds) { setup.seconds = it }
        IntPicker("Abstimmungszeit (Sek.)", listOf(20, 40, 60), setup.voteSeconds) { setup.voteSeconds = it }
        LabeledSwitch("Persönliche Aufgaben erlauben", setup.personal) { setup.personal = it }
    }

    SectionCard("Host") {
        OutlinedTextField(
            value = setup.hostName,
            onValueChange = { setup.hostName = it.take(24) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Dein Name") },
            singleLine = true,
        )
        PrimaryButton(
            text = "Stammtisch eröffnen",
            enabled = !game.busy && setup.modes.isNotEmpty() && selected.isNotEmpty(),
        ) {
            game.create(
                json(
                    "name" to setup.hostName,
                    "customDecks" to JSONArray(deckStore.decks.filter { selected.contains(it.text("id")) }),
                    "settings" to json(
                        "modes" to JSONArray(setup.modes.toList()),
                        "decks" to JSONArray(selected.toList()),
                        "rounds" to setup.rounds,
                        "seconds" to setup.seconds,
                        "voteSeconds" to setup.voteSeconds,
                        "personal" to setup.personal,
                    ),
                ),
            )
        }
    }
}

@Composable
internal fun OwnDecks(
    game: GameController,
    deckStore: DeckStore,
    platform: PlatformActions,
    setup: RoomSetup,
) {
    SectionCard("Eigene Decks", "Im Browser bauen, oben rechts importieren") {
        if (deckStore.decks.isEmpty()) {
            Text("Noch keine eigenen Decks.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        deckStore.decks.forEachIndexed { index, deck ->
            if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            val id = deck.text("id")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = id in setup.decks,
                    onCheckedChange = { on -> setup.toggleDeck(id, on) },
                )
                Text(
                    text = deck.text("name"),
                    modifier = Modifier.weight(1f),
                )
                // Deselects the deck before deleting it, so setup.decks no longer holds the id of
                // a deck that is gone from the store.
                IconButton(onClick = {
                    setup.toggleDeck(id, false)
                    deckStore.remove(id)
                }) {
                    Icon(Lucide.Trash2, contentDescription = "Entfernen")
                }
            }
        }
        SecondaryButton("Deck-Editor im Browser öffnen") {
            // Does nothing while game.server is null.
            game.server?.let { platform.openInBrowser(it.deckEditor().toString()) }
        }
    }

    // The share-code section appears only when the controller reports the "sharing" feature.
    if (game.feature("sharing")) {
        SectionCard("Geteiltes Deck laden", "6-stelliger Code aus dem Deck-Editor") {
            SharedDeckImport(game = game, deckStore = deckStore)
        }
    }
}

@Composable
private fun SharedDeckImport(
    game: GameController,
    deckStore: DeckStore,
) {
    // The raw input survives recompositions; normalized is recomputed from it on each composition,
    // and a null result keeps the load button disabled.
    var code by remember { mutableStateOf("") }
    val normalized = ShareCode.normalize(code)
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.take(12) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Share-Code (z. B. AB2K9F)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
            ),
        )
        PrimaryButton(
            text = "Laden",
            enabled = !game.busy && normalized != null,
            onClick = {
                if (normalized != null) {
                    // The callback receives the fetched deck. Adding it to the store runs inside
                    // runCatching, so a failure is shown as game.error with an "Import:" prefix
                    // instead of being thrown; on success the field is cleared and a notice names
                    // the imported deck.
                    game.fetchSharedDeck(normalized) { deck ->
                        runCatching { deckStore.add(listOf(deck)) }
                            .onSuccess {
                                code = ""
                                game.notice = "Deck „${deck.text("name")}“ importiert."
                            }
                            .onFailure { game.error = "Import: ${it.message}" }
                    }
                }
            },
        )
    }
}

@Composable
internal fun DeckActions(
    deckStore: DeckStore,
    platform: PlatformActions,
) {
    IconButton(onClick = platform::importDecks) {
        Icon(Lucide.Upload, contentDescription = "Decks importieren")
    }
    // Export stays disabled while the store holds no decks, whereas import is always available.
    IconButton(onClick = platform::exportDecks, enabled = deckStore.decks.isNotEmpty()) {
        Icon(Lucide.Download, contentDescription = "Decks exportieren")
    }
}
