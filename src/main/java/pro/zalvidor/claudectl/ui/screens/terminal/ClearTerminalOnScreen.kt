/*
 * Acts as a Compose DisposableEffect result whose disposal clears the view model's on-screen
 * terminal by setting it to null.
 */
package pro.zalvidor.claudectl.ui.screens.terminal

import androidx.compose.runtime.DisposableEffectResult
import pro.zalvidor.claudectl.ui.AppViewModel

internal class ClearTerminalOnScreen(private val viewModel: AppViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.setTerminalOnScreen(null)
    }
}
