/*
 * Returned from a Compose DisposableEffect, it undoes the screen setup when the effect leaves
 * composition or its keys change.
 */
package pro.zalvidor.claudectl.ui.screens.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import pro.zalvidor.claudectl.ui.AppViewModel

/** On dispose: detach the lifecycle observer and close the screen stream. */
internal class ScreenDisposableEffect(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val viewModel: AppViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // Runs after the observer is removed, so it gets no further lifecycle events once closing
        // starts.
        viewModel.closeScreen()
    }
}
