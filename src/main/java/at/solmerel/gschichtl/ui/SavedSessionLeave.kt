/*
 * No-argument callback that makes the controller leave the session locally.
 */
package at.solmerel.gschichtl.ui

import at.solmerel.gschichtl.GameController

internal class SavedSessionLeave(private val target: GameController) : () -> Unit {
	override fun invoke() {
		target.leaveLocally()
	}
}
