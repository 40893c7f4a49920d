/*
 * Renders the results of a round from a JSON game state and the current question object.
 * RevealPhase stacks cards in a fixed order: a winner banner in the final phase, a resolution card
 * with the answer, the swindler target and one OptionResult per option, then the scoreboard, and
 * finally a report control. The phase string drives what is extra: "reveal" adds each player's
 * answer and round gain, while "final" adds the banner and retitles the scoreboard. OptionResult
 * draws one option with its truth highlight, vote count, authors and voters.
 */
package at.solmerel.gschichtl.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import at.solmerel.gschichtl.GameController
import at.solmerel.gschichtl.objects
import at.solmerel.gschichtl.strings
import at.solmerel.gschichtl.text

import org.json.JSONObject

@Composable
fun RevealPhase(game: GameController, state: JSONObject, question: JSONObject) {
    val phase = text(state, "phase")
    val players = objects(state, "players")
    // The isNotEmpty check matters because maxOf throws NoSuchElementException on an empty list.
    if (phase == "final" && players.isNotEmpty()) {
        val best = players.maxOf { it.optInt("score") }
        // Ties are kept, so every player with the top score is named; scores 5, 7, 7 give best 7
        // and two winners joined as "A, B".
        val winners = players.filter { it.optInt("score") == best }
        SectionCard(accented = true) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("🏆", fontSize = 48.sp)
                Text("Schmähkaiser", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onPrimaryContainer)
                Text(winners.joinToString { text(it, "name") }, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            }
        }
    }
    // Auflösung
    val answer = if (question.isNull("answer")) null else text(question, "answer")
    // The target is only read in mode "schwindler"; in any other mode it stays null and its line
    // is hidden.
    val swindlerTarget = if (text(question, "mode") == "schwindler") text(question, "target") else null
    val options = objects(state, "options")
    // The resolution card is skipped entirely when there is no answer, no swindler target and no
    // options.
    if (answer != null || swindlerTarget != null || options.isNotEmpty()) {
        SectionCard("Auflösung") {
            if (answer != null) {
                Text(answer, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
            if (swindlerTarget != null) {
                Text("Der Schwindler: $swindlerTarget", fontWeight = FontWeight.Bold)
            }
            options.forEach { option -> OptionResult(option) }
        }
    }
    SectionCard(if (phase == "final") "Endstand" else "Punktestand") {
        // sortedByDescending is stable, so tied players keep their order from the state list, and
        // ranks come from the index: scores 7, 7, 5 show as 1, 2, 3. A missing score reads as 0
        // through optInt.
        players.sortedByDescending { it.optInt("score") }.forEachIndexed { index, player ->
            if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The fixed 22dp width keeps avatars and names aligned across rows, and only the
                // first row's rank is tinted primary.
                Text("${index + 1}", fontWeight = FontWeight.Black, color = if (index == 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.width(22.dp))
                AvatarBadge(text(player, "avatar"), 36)
                Column(Modifier.weight(1f)) {
                    Text(text(player, "name"), fontWeight = FontWeight.SemiBold)
                    // Players' own answers appear only during the reveal, and blank answers are
                    // left out.
                    if (phase == "reveal" && text(player, "answer").isNotBlank()) {
                        Text(text(player, "answer"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("${player.optInt("score")}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
                    if (phase == "reveal") {
                        // The round gain appears only in the reveal phase, and a missing gain
                        // renders as "+0".
                        Text("+${player.optInt("gain")}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }
    // Nur vorgefertigte Fragen (keine "custom-"-Fragen) können gemeldet werden.
    val questionId = text(question, "taskId")
    val reportable = questionId.isNotBlank() && !questionId.startsWith("custom-")
    // All four conditions must hold: reveal phase, a reportable id, a non-spectator state and the
    // "reports" feature enabled.
    if (phase == "reveal" && reportable && !state.isSpectator && game.feature("reports")) {
        ReportQuestion(game, questionId)
    }
}

@Composable
private fun OptionResult(option: JSONObject) {
    // optBoolean returns false for a missing key, so such an option renders as a non-truth option.
    val truth = option.optBoolean("truth")
    // The true option gets a thicker 2dp primary border, while the others get a 1dp outline
    // border.
    Column(
        Modifier
            .fillMaxWidth()
            .border(if (truth) 2.dp else 1.dp, if (truth) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        val voters = strings(option, "voters")
        val authors = strings(option, "authors")
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (truth) Icon(Icons.Filled.CheckCircle, contentDescription = "Wahrheit", tint = MaterialTheme.colorScheme.primary)
            Text(text(option, "text"), fontWeight = if (truth) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.weight(1f))
            // The count is the number of voter names, so an option without voters shows 0.
            Tag("${voters.size} 🗳")
        }
        // The author and voter lines are omitted when their lists are empty, so the card shrinks
        // to the text row.
        if (authors.isNotEmpty()) {
            Text("von ${authors.joinToString()}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (voters.isNotEmpty()) {
            Text("Stimmen: ${voters.joinToString()}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
