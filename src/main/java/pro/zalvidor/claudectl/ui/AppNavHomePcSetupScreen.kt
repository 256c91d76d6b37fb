/*
 * Binds HomePcSetupScreen to a navigation destination with the shared AppViewModel; the screen
 * gets no callbacks for navigating on.
 */
package pro.zalvidor.claudectl.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import pro.zalvidor.claudectl.ui.screens.homepc.HomePcSetupScreen

internal class AppNavHomePcSetupScreen(private val viewModel: AppViewModel) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        HomePcSetupScreen(viewModel = viewModel)
    }
}
