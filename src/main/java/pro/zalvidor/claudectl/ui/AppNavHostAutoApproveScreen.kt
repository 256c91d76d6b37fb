/*
 * Makes the auto-approve screen a navigation destination. Invoking it composes AutoApproveScreen
 * with the shared view model and two callbacks that call navigateTo for the "rules" and "agents"
 * routes.
 */
package pro.zalvidor.claudectl.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pro.zalvidor.claudectl.ui.screens.autoapprove.AutoApproveScreen

internal class AppNavHostAutoApproveScreen(
    private val viewModel: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // remember is keyed on navController, so recomposition reuses the same lambda objects and
        // only builds new ones when a different controller arrives.
        val onRules = remember(navController) {
            { navigateTo(navController, "rules") }
        }
        val onAgents = remember(navController) {
            { navigateTo(navController, "agents") }
        }
        AutoApproveScreen(viewModel, onRules, onAgents)
    }
}
