/*
 * Renders the answer phase of a round from a JSON game state and its question: an optional
 * secret-term card, one input section, and a row showing how many players have submitted.
 * WritePhase picks one of three private inputs, which are choice buttons, a reorderable list or a
 * text field. Each input sends its answer as a single string through controller.action("submit",
 * ...). The list and text inputs keep local state keyed on controller.code and the round, so a new
 * game or round starts them fresh. Submit buttons stay disabled while controller.busy is set.
 */
package at.solmerel.gschichtl.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import at.solmerel.gschichtl.EstimateNumber
import at.solmerel.gschichtl.GameController
import at.solmerel.gschichtl.objects
import at.solmerel.gschichtl.strings
import at.solmerel.gschichtl.text
import org.json.JSONObject

@Composable
fun WritePhase(controller: GameController, state: JSONObject, question: JSONObject) {
    val me = state.optJSONObject("me")
    val mode = text(question, "mode")
    val round = state.optInt("round")
    // The card appears only in "schwindler" mode and only when the state has a "me" entry; the
    // impostor gets a hint instruction instead of the secret term.
    if (mode == "schwindler" && me != null) {
        val isImpostor = question.optBoolean("impostor")
        SectionCard(
            if (isImpostor) "Du bist der Schwindler! 🤫"
            else "Geheimer Begriff",
            prominent = true
        ) {
            if (isImpostor) Text(
                "Gib einen Hinweis, der nicht auffällt.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            ) else Text(
                text(question, "secret"),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.headlineMedium
            )
        }
    }
    val choices = strings(question, "choices")
    // In "schmaehbruder" mode, the player named as target is told to answer honestly and everyone
    // else is asked to guess the target's pick; other modes give SectionCard a null title.
    val smalltalkInstruction =
        if (mode == "schmaehbruder" && text(question, "target") == me?.let { text(it, "name") })
            "Antworte ehrlich."
        else if (mode == "schmaehbruder")
            "Was würde ${text(question, "target")} wählen?"
        else null
    SectionCard(smalltalkInstruction) {
        // Branch order matters: with no "me" entry the player only waits, and an already submitted
        // player sees their own answer. After that, a non-empty choices list wins over kind
        // "sort", and anything else falls through to free text.
        when {
            me == null -> Text(
                "Warte auf die Antworten.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            me.optBoolean("submitted") -> {
                Text(
                    "Abgegeben ✓", color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium
                )
                Text(text(me, "ownAnswer"))
            }
            choices.isNotEmpty() -> ChoiceAnswer(controller, choices)
            text(question, "kind") == "sort" -> SortAnswer(
                controller, round, strings(question, "items")
            )
            else -> TextAnswer(controller, round, question)
        }
    }
    val players = objects(state, "players")
    // Counts players whose submitted flag is set; with 3 of 4 submitted the bar shows 0.75 and the
    // label reads "3 / 4 fertig".
    val submitted = players.count { it.optBoolean("submitted") }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        LinearProgressIndicator(
            progress = { if (players.isEmpty()) 0f else submitted / players.size.toFloat() },
            modifier = Modifier.weight(1f)
        )
        Text(
            "$submitted / ${players.size} fertig",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

@Composable
private fun ChoiceAnswer(controller: GameController, choices: List<String>) {
    // Each choice becomes its own button that submits immediately, with no separate confirm step.
    for (choice in choices) AnswerButton(choice, !controller.busy) {
        controller.action("submit", "answer" to choice)
    }
}

@Composable
private fun SortAnswer(controller: GameController, round: Int, source: List<String>) {
    // Keyed on game code and round, so the player's ordering survives recomposition. A new source
    // list arriving within the same round does not replace it.
    val items = remember(controller.code, round) { mutableStateOf(source) }
    // Removes the item, then inserts it at the target index, e.g. move(0, 1) on [A, B, C] gives
    // [B, A, C]. A new list is assigned so the state change is observed.
    fun move(from: Int, to: Int) {
        val next = items.value.toMutableList()
        next.add(to, next.removeAt(from))
        items.value = next
    }
    items.value.forEachIndexed { index, item ->
        if (index > 0) HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${index + 1}.",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold
            )
            Text(item, modifier = Modifier.weight(1f).padding(start = 10.dp))
            // The end items have their outward button disabled, so move only receives indices
            // inside the list.
            IconButton(onClick = { move(index, index - 1) }, enabled = index > 0) {
                MoveUp()
            }
            IconButton(
                onClick = { move(index, index + 1) },
                enabled = index < items.value.lastIndex
            ) { MoveDown() }
        }
    }
    PrimaryButton("Einloggen", !controller.busy) {
        // The order is sent as one string, e.g. "B | A | C".
        controller.action("submit", "answer" to items.value.joinToString(" | "))
    }
}

@Composable
private fun TextAnswer(controller: GameController, round: Int, question: JSONObject) {
    val answer = remember(controller.code, round) { mutableStateOf("") }
    val estimate = text(question, "kind") == "estimate"
    // Estimate questions need text that EstimateNumber.parse accepts; other kinds only need
    // non-blank text.
    val numeric = if (estimate) EstimateNumber.parse(answer.value) else null
    val canSubmit = if (estimate) numeric != null else answer.value.isNotBlank()
    // The preview and the error state show only once something is typed, so an empty estimate
    // field is not flagged. Input is cut to 240 characters, so longer pastes are truncated.
    OutlinedTextField(
        value = answer.value,
        onValueChange = { answer.value = it.take(240) },
        label = {
            Text(if (text(question, "mode") == "schwindler") "Dein Hinweis" else "Deine Antwort")
        },
        supportingText = if (estimate && answer.value.isNotBlank()) {
            { Text(EstimateNumber.preview(answer.value)) }
        } else null,
        isError = estimate && answer.value.isNotBlank() && numeric == null,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (estimate) KeyboardType.Decimal else KeyboardType.Text
        ),
        singleLine = false,
        modifier = Modifier.fillMaxWidth()
    )
    PrimaryButton("Abgeben", !controller.busy && canSubmit) {
        // The raw typed text is sent, even for estimates, and not the parsed number.
        controller.action("submit", "answer" to answer.value)
    }
}

/**
 * Both arrow icons share the primary tint and carry German content descriptions for accessibility.
 */
@Composable
private fun MoveUp() =
    Icon(
        Icons.Rounded.KeyboardArrowUp,
        contentDescription = "Nach oben",
        tint = MaterialTheme.colorScheme.primary
    )

@Composable
private fun MoveDown() =
    Icon(
        Icons.Rounded.KeyboardArrowDown,
        contentDescription = "Nach unten",
        tint = MaterialTheme.colorScheme.primary
    )
