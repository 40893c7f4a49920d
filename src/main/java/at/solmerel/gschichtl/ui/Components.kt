/*
 * Shared Compose pieces that the app's screens are built from: a scrolling content column, a
 * transparent top bar, message surfaces, cards, buttons, chip pickers, a switch row, tags and
 * avatar badges. ErrorAction and Messages both read GameController's error string and draw it only
 * while it is not blank. Setting it to an empty string from the top-bar icon therefore hides it in
 * both places at once. Message and SectionCard share cardShape, so message surfaces and cards have
 * the same corners.
 */
package at.solmerel.gschichtl.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import at.solmerel.gschichtl.GameController

/**
 * A 20 dp corner radius, used by both Message and SectionCard.
 */
val cardShape = RoundedCornerShape(20.dp)
/**
 * The background of AvatarBadge, with the avatar drawn on it in white.
 */
val brandGreen = Color(0xFF2E7D32)

/** The scrolling column that every screen's content stands in, below the Scaffold's bars. */
@Composable
fun ScreenColumn(padding: PaddingValues, content: @Composable ColumnScope.() -> Unit) {
    // The Scaffold padding is applied before verticalScroll, so the scroll viewport stays clear of
    // the bars. The 16 dp padding is applied after it, so that margin scrolls along with the
    // content.
    Column(
        Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/**
 * The back arrow appears only when onBack is not null; RoomScreen passes null, so a room has no
 * back arrow. The transparent container lets the screen's own background show through the bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(title: String, onBack: (() -> Unit)?, actions: @Composable RowScope.() -> Unit) {
    TopAppBar(
        title = { Text(title, fontWeight = FontWeight.Black) },
        navigationIcon = {
            if (onBack != null) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück") }
            }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
    )
}

/** The top bar's sign of an error; a tap dismisses it. */
@Composable
fun ErrorAction(game: GameController) {
    // Whitespace-only text counts as no error, and nothing is added to the actions row.
    if (game.error.isBlank()) return
    // The empty string is what both this and Messages treat as no error, so the tap also removes
    // the error card.
    IconButton(onClick = { game.error = "" }) {
        Icon(Icons.Filled.Warning, contentDescription = "Fehler", tint = MaterialTheme.colorScheme.error)
    }
}

/** The message area: the error and the notice, while there are any. */
@Composable
fun Messages(game: GameController) {
    // The error is drawn above the notice, and both can show at the same time.
    if (game.error.isNotBlank()) {
        Message(game.error, MaterialTheme.colorScheme.errorContainer, MaterialTheme.colorScheme.onErrorContainer)
    }
    if (game.notice.isNotBlank()) {
        Message(game.notice, MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.onPrimaryContainer)
    }
}

/**
 * contentColor makes the inner Text take the given foreground color without its own color
 * argument.
 */
@Composable
private fun Message(text: String, container: Color, content: Color) {
    Surface(Modifier.fillMaxWidth(), shape = cardShape, color = container, contentColor = content) {
        Text(text, Modifier.padding(14.dp))
    }
}

/**
 * The card color is chosen with accented first: accented=true and prominent=true gives
 * primaryContainer, yet the title still uses titleLarge because the style depends only on
 * prominent. The title, body and content are stacked in that order, each optional part left out
 * when it is null.
 */
@Composable
fun SectionCard(
    title: String? = null,
    body: String? = null,
    prominent: Boolean = false,
    accented: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Card(
        Modifier.fillMaxWidth(),
        shape = cardShape,
        colors = CardDefaults.cardColors(
            when {
                accented -> colors.primaryContainer
                prominent -> colors.secondaryContainer
                else -> colors.surfaceContainerHigh
            },
        ),
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (title != null) {
                Text(
                    title,
                    style = if (prominent) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
            if (body != null) Text(body, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            content()
        }
    }
}

/**
 * A full-width button with bold text, for the screen's main command.
 */
@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth(), enabled = enabled) { Text(text, fontWeight = FontWeight.Bold) }
}

/**
 * Unlike PrimaryButton, its width comes from the caller's modifier; by default it wraps its label.
 */
@Composable
fun SecondaryButton(label: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(onClick, modifier, enabled = enabled) { Text(label) }
}

/**
 * A full-width answer button with 14 dp corners; the vertical text padding makes it taller than a
 * plain outlined button.
 */
@Composable
fun AnswerButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    OutlinedButton(onClick, Modifier.fillMaxWidth(), enabled = enabled, shape = RoundedCornerShape(14.dp)) {
        Text(text, Modifier.padding(vertical = 6.dp))
    }
}

/** Chips that are switched on and off one by one; items are (id, label). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChipGroup(items: List<Pair<String, String>>, isSelected: (String) -> Boolean, onToggle: (String, Boolean) -> Unit) {
    // FlowRow wraps the chips onto new lines when they do not fit in one row.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEach { (id, label) ->
            val selected = isSelected(id)
            // The chip holds no state of its own: onToggle receives the requested new state
            // (!selected), and the chip only changes if the caller updates what isSelected reads.
            FilterChip(selected, onClick = { onToggle(id, !selected) }, label = { Text(label) })
        }
    }
}

/**
 * Picks a single value: a chip is selected exactly when its option equals value, so a value that
 * is not among the options leaves every chip unselected. The label is drawn beside the Row, so the
 * caller's column stacks them.
 */
@Composable
fun IntPicker(label: String, options: List<Int>, value: Int, onChange: (Int) -> Unit) {
    Text(label, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(option == value, onClick = { onChange(option) }, label = { Text("$option") })
        }
    }
}

/**
 * The label's weight of 1f takes the remaining width, which pushes the switch to the end of the
 * row.
 */
@Composable
fun LabeledSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

/**
 * A small pill-shaped label, as used for the round and timer tags in RoomScreen.
 */
@Composable
fun Tag(text: String) {
    Surface(shape = CircleShape, color = MaterialTheme.colorScheme.secondaryContainer) {
        Text(text, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
    }
}

/** A player's avatar (an emoji or a letter) in a green circle of [size] dp. */
@Composable
fun AvatarBadge(avatar: String, size: Int) {
    // The text size is 45 % of the diameter, for example 36 gives 16.2 sp.
    Box(Modifier.size(size.dp).background(brandGreen, CircleShape), contentAlignment = Alignment.Center) {
        Text(avatar, fontSize = (size * 0.45f).sp, color = Color.White)
    }
}

/**
 * The icon has no content description, so accessibility services read only the title.
 */
@Composable
fun DialogTitle(icon: ImageVector, title: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text(title)
    }
}
