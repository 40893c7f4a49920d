/*
 * Builds the app's root Compose UI: a dark Material 3 theme over a full-screen box with a green
 * radial glow, and inside it either the landing screen or the room screen. Which screen shows
 * depends on whether the controller currently has a game state. A confirmation dialog is layered
 * on top while an invite is pending, and every answer to it goes back through answerPendingInvite
 * on the same controller.
 */
package at.solmerel.gschichtl.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import at.solmerel.gschichtl.DeckStore
import at.solmerel.gschichtl.GameController

/**
 * Passed to MaterialTheme, and its background is also painted directly on the root box.
 */
private val palette = darkColorScheme(
    primary = Color(0xFF81C784),
    onPrimary = Color(0xFF10200F),
    primaryContainer = Color(0xFF24392B),
    onPrimaryContainer = Color(0xFFC8E6C9),
    secondary = Color(0xFFA5D6A7),
    onSecondary = Color(0xFF10200F),
    secondaryContainer = Color(0xFF2E4434),
    onSecondaryContainer = Color(0xFFDCEFDD),
    background = Color(0xFF121416),
    onBackground = Color(0xFFF1F5F2),
    surface = Color(0xFF121416),
    onSurface = Color(0xFFF1F5F2),
    surfaceVariant = Color(0xFF2C3236),
    onSurfaceVariant = Color(0xFFBAC4BD),
    error = Color(0xFFFFB4A6),
    onError = Color(0xFF4A2A28),
    errorContainer = Color(0xFF4A2A28),
    onErrorContainer = Color(0xFFFFDAD3),
    outline = Color(0xFF74847A),
    outlineVariant = Color(0xFF3B4440),
    surfaceContainer = Color(0xFF1B1F21),
    surfaceContainerHigh = Color(0xFF1E2225),
    surfaceContainerHighest = Color(0xFF2C3236),
    surfaceContainerLow = Color(0xFF181B1D),
    surfaceContainerLowest = Color(0xFF0E1011),
)

@Composable
fun App(game: GameController, deckStore: DeckStore, platform: PlatformActions) {
    MaterialTheme(colorScheme = palette) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(palette.background)
                .drawBehind {
                    // The glow is centred at 85% of the width and 5% of the height above the top
                    // edge, with a radius of 55% of the larger side. On a 1000x2000 box that is
                    // centre (850, -100) and radius 1100. It fades to transparent, so the plain
                    // background shows beyond it.
                    drawRect(
                        brush = Brush.radialGradient(
                            colors = listOf(Color(0xFF26402E), Color.Transparent),
                            center = Offset(size.width * 0.85f, -size.height * 0.05f),
                            radius = size.maxDimension * 0.55f,
                        ),
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Because this is a local val, the null check smart-casts it and RoomScreen receives a
            // non-null state.
            val state = game.state
            if (state == null) {
                LandingScreen(game, deckStore, platform)
            } else {
                RoomScreen(game, state, platform)
            }
            // Composed after either screen so the dialog sits above it; it emits nothing without a
            // pending invite.
            InviteConfirmation(game)
        }
    }
}

@Composable
private fun InviteConfirmation(controller: GameController) {
    // Returns early, so the dialog exists only while an invite is pending.
    val invite = controller.pendingInvite ?: return
    // Dismissing the dialog from outside declines the invite, just like the cancel button; only
    // the confirm button passes true.
    AlertDialog(
        onDismissRequest = { controller.answerPendingInvite(false) },
        title = { Text("Bereits in einem Raum") },
        text = {
            Text(
                "Du bist noch in Raum ${controller.code}. " +
                    "Für Raum ${invite.code} auf ${invite.server.display} wird die gespeicherte Sitzung gelöscht.",
            )
        },
        confirmButton = {
            TextButton(onClick = { controller.answerPendingInvite(true) }) {
                Text("Raum wechseln")
            }
        },
        dismissButton = {
            TextButton(onClick = { controller.answerPendingInvite(false) }) {
                Text("Abbrechen")
            }
        },
    )
}
