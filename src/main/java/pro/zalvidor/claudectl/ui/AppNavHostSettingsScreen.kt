/*
 * Makes the settings screen a navigation destination. It composes SettingsScreen with the shared
 * view model and the hosting activity, plus a callback that calls navigateTo for the "known_hosts"
 * route.
 */
package pro.zalvidor.claudectl.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pro.zalvidor.claudectl.ui.screens.settings.SettingsScreen

internal class AppNavHostSettingsScreen(
    private val viewModel: AppViewModel,
    private val activity: AppCompatActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onKnownHosts = remember(navController) {
            { navigateTo(navController, "known_hosts") }
        }
        // The activity is passed straight through from the constructor. This class keeps the
        // reference for as long as the instance exists.
        SettingsScreen(viewModel, activity, onKnownHosts)
    }
}
