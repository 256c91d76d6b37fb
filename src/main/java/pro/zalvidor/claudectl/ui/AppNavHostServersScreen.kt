/*
 * Makes the servers list a navigation destination. It composes ServersScreen with the shared view
 * model and two callbacks that call navigateTo for the "profile" and "server" routes.
 */
package pro.zalvidor.claudectl.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pro.zalvidor.claudectl.ui.screens.servers.ServersScreen

internal class AppNavHostServersScreen(
    private val viewModel: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both callbacks are remembered per navController, so ServersScreen receives the same
        // lambda instances on each recomposition.
        val onProfile = remember(navController) {
            { navigateTo(navController, "profile") }
        }
        val onServer = remember(navController) {
            { navigateTo(navController, "server") }
        }
        ServersScreen(viewModel, onProfile, onServer)
    }
}
