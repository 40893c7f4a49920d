/*
 * No-argument callback that forwards each call to the QR scanner action.
 */
package at.solmerel.gschichtl.ui

internal class JoinPageScanQr(private val target: PlatformActions) : () -> Unit {
	override fun invoke() {
		target.scanQrCode()
	}
}
