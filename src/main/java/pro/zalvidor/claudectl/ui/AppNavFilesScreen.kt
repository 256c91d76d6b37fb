/*
 * Shows FilesScreen with the shared AppViewModel and turns its callbacks into navigation. Opening
 * a file picks a viewer route by the file's kind, and back pops the stack.
 */
package pro.zalvidor.claudectl.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pro.zalvidor.claudectl.files.FileKind
import pro.zalvidor.claudectl.ui.screens.files.FilesScreen

internal class AppNavFilesScreen(
    private val viewModel: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Only FileKind.MARKDOWN opens the markdown route; every other kind goes to html.
        FilesScreen(
            viewModel = viewModel,
            onOpenFile = { kind ->
                val route = if (kind == FileKind.MARKDOWN) "markdown" else "html"
                navigateTo(navController, route)
            },
            onBack = { navController.popBackStack() }
        )
    }
}
