/*
 * Shows a way to report one task: a short notice when taskId is already in game.reportedTasks,
 * otherwise a button that opens a dialog for choosing one reason and adding an optional comment.
 * The dialog state lives in this composable and is keyed by taskId. Confirming closes the dialog
 * and passes the task id, the reason key and the comment to game.report.
 */
package at.solmerel.gschichtl.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import at.solmerel.gschichtl.GameController

/**
 * Each pair holds the key sent to report and the label shown. The list order sets the radio order,
 * and the first key is the default.
 */
private val REASONS = listOf(
    "falsch" to "Inhaltlich falsch",
    "unpassend" to "Unpassend",
    "tippfehler" to "Tippfehler",
    "sonstiges" to "Sonstiges",
)

@Composable
fun ReportQuestion(game: GameController, taskId: String) {
    // Returning early here creates no dialog state and shows no button, so the task cannot be
    // reported again from this view.
    if (taskId in game.reportedTasks) {
        Text("Frage gemeldet.")
        return
    }
    // Dialog state is reset whenever a different task is shown.
    var open by remember(taskId) { mutableStateOf(false) }
    // Exactly one reason is always selected, starting with "falsch", so report never receives an
    // empty reason.
    var reason by remember(taskId) { mutableStateOf(REASONS[0].first) }
    var comment by remember(taskId) { mutableStateOf("") }

    TextButton(onClick = { open = true }, enabled = !game.busy) {
        Text("Frage melden")
    }
    if (open) {
        // Dismissing or pressing Abbrechen only closes the dialog. The chosen reason and comment
        // stay remembered, so reopening for the same task shows the earlier input.
        AlertDialog(
            onDismissRequest = { open = false },
            title = { Text("Frage melden") },
            text = {
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    REASONS.forEach { (value, label) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Rows are compared by key, so selecting one row clears the previous
                            // selection.
                            RadioButton(selected = reason == value, onClick = { reason = value })
                            Text(label)
                        }
                    }
                    // Each change is cut to 300 characters, so a pasted 500-character text keeps
                    // only its first 300.
                    OutlinedTextField(
                        value = comment,
                        onValueChange = { comment = it.take(300) },
                        label = { Text("Kommentar (optional)") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        open = false
                        game.report(taskId, reason, comment)
                    },
                    enabled = !game.busy,
                ) { Text("Melden") }
            },
            dismissButton = {
                TextButton(onClick = { open = false }) { Text("Abbrechen") }
            },
        )
    }
}
