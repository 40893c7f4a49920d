/*
 * Wraps the controller as a no-argument callback that reconnects to the server.
 */
package at.solmerel.gschichtl.ui

import at.solmerel.gschichtl.GameController

internal class CatalogMissingReconnect(private val target: GameController) : () -> Unit {
	override fun invoke() {
		target.reconnectServer()
	}
}
