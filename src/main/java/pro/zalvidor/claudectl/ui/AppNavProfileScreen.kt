/*
 * Shows ProfileScreen with the shared AppViewModel and maps its callbacks to navigation. Done pops
 * the stack, and the other callbacks open the autoapprove, files or home_pc_setup routes through
 * navigateTo.
 */
package pro.zalvidor.claudectl.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pro.zalvidor.claudectl.ui.screens.profile.ProfileScreen

internal class AppNavProfileScreen(
    private val viewModel: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The workspace browse calls openFiles with "~" and pickWorkspace = true before it
        // navigates, so the request reaches the view model before the files route opens.
        ProfileScreen(
            viewModel = viewModel,
            onDone = { navController.popBackStack() },
            onOpenAutoApprove = { navigateTo(navController, "autoapprove") },
            onBrowseForWorkspace = {
                viewModel.openFiles("~", pickWorkspace = true)
                navigateTo(navController, "files")
            },
            onOpenHomePcSetup = { navigateTo(navController, "home_pc_setup") }
        )
    }
}
