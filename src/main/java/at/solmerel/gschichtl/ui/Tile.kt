/*
 * Data for one entry: title, value, icon, optional copy text and click action.
 */
package at.solmerel.gschichtl.ui

import androidx.compose.ui.graphics.vector.ImageVector

class Tile(
    val title: String,
    val value: String,
    val icon: ImageVector,
    val copyValue: String? = null,
    val onClick: (() -> Unit)? = null
)
