package at.solmerel.gschichtl.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import at.solmerel.gschichtl.GameController

import org.json.JSONObject

/**
 * A missing "role" reads as an empty string, so only an explicit "spectator" counts.
 */
val JSONObject.isSpectator get() = optString("role") == "spectator"

// Shown to a player who is only watching; offers to take the host role back
// when the state allows it.
@Composable fun SpectatorNotice(game: GameController, state: JSONObject) {
    SectionCard(
        title = "Du schaust zu",
        body = "Die Host-Rolle wurde weitergegeben.",
    ) {
        // A missing flag reads as false, which hides the button.
        if (state.optBoolean("canReclaim")) {
            PrimaryButton("Host-Rolle zurückholen", enabled = !game.busy, onClick = { game.action("reclaim") })
        }
    }
}

// Ends the current phase early. Guarded by a confirmation dialog so a misfire
// does not silently skip a phase.
@Composable fun SkipPhaseButton(game: GameController, round: Int, phase: String, modifier: Modifier = Modifier) {
    // Keyed on game, round and phase, so an open dialog closes when the phase moves on and cannot
    // skip the next one.
    var confirm by remember(game.code, round, phase) { mutableStateOf(false) }
    SecondaryButton("Jetzt auflösen", enabled = !game.busy, onClick = { confirm = true }, modifier = modifier)
    // Without a pending confirmation only the button is drawn.
    if (!confirm) return
    AlertDialog(
        onDismissRequest = { confirm = false },
        title = { Text("Phase jetzt auflösen?") },
        text = {
            Text(
                "Die Phase endet sofort. Fehlende ${if (phase == "vote") "Stimmen" else "Antworten"} zählen nicht mehr.",
            )
        },
        confirmButton = {
            TextButton(
                onClick = { confirm = false; game.action("skip") },
                enabled = !game.busy,
            ) { Text("Jetzt auflösen") }
        },
        dismissButton = { TextButton(onClick = { confirm = false }) { Text("Abbrechen") } },
    )
}
