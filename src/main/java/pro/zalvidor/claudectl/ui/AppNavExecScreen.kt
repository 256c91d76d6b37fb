/*
 * Binds ExecScreen to a navigation destination with the shared AppViewModel; it holds no
 * controller, so it defines no navigation callbacks.
 */
package pro.zalvidor.claudectl.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import pro.zalvidor.claudectl.ui.screens.exec.ExecScreen

internal class AppNavExecScreen(private val viewModel: AppViewModel) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ExecScreen(viewModel = viewModel)
    }
}
