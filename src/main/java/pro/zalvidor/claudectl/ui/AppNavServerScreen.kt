/*
 * Shows ServerScreen with the shared AppViewModel and maps its three open callbacks to the agents,
 * profile and desktop routes through navigateTo. None of these callbacks changes the view model;
 * each one only names a route.
 */
package pro.zalvidor.claudectl.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pro.zalvidor.claudectl.ui.screens.servers.ServerScreen

internal class AppNavServerScreen(
    private val viewModel: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ServerScreen(
            viewModel = viewModel,
            onOpenAgents = { navigateTo(navController, "agents") },
            onOpenProfile = { navigateTo(navController, "profile") },
            onOpenDesktop = { navigateTo(navController, "desktop") }
        )
    }
}
