/*
 * Shows TerminalScreen with the shared AppViewModel and turns its back and autoapprove callbacks
 * into navigateTo calls.
 */
package pro.zalvidor.claudectl.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pro.zalvidor.claudectl.ui.screens.terminal.TerminalScreen

internal class AppNavTerminalScreen(
    private val viewModel: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back picks its target when clicked: "server" while selectedProfile is non-null,
        // "servers" once it is null.
        TerminalScreen(
            viewModel = viewModel,
            onBack = {
                val target = if (viewModel.selectedProfile != null) "server" else "servers"
                navigateTo(navController, target)
            },
            onOpenAutoapprove = { navigateTo(navController, "autoapprove") }
        )
    }
}
