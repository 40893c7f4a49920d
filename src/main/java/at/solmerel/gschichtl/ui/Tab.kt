/*
 * Defines the app's three navigation tabs, each pairing a German label with a Material icon.
 */
package at.solmerel.gschichtl.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val label: String, val icon: ImageVector) {
    HOME("Spielen", Icons.Filled.PlayArrow),
    /**
     * The auto-mirrored list icon flips horizontally in right-to-left layouts.
     */
    DECKS("Decks", Icons.AutoMirrored.Filled.List),
    SETTINGS("Einstellungen", Icons.Filled.Settings)
}
