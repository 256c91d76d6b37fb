/*
 * Wraps DesktopScreen as a navigation destination and hands it the shared AppViewModel; it holds
 * no controller, so it adds no navigation callbacks.
 */
package pro.zalvidor.claudectl.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import pro.zalvidor.claudectl.ui.screens.desktop.DesktopScreen

internal class AppNavDesktopScreen(private val viewModel: AppViewModel) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        DesktopScreen(viewModel = viewModel)
    }
}
