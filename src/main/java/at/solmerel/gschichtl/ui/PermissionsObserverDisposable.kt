/*
 * Cleanup result for a Compose DisposableEffect that detaches the given observer from its
 * lifecycle when the effect leaves composition or restarts.
 */
package at.solmerel.gschichtl.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class PermissionsObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
