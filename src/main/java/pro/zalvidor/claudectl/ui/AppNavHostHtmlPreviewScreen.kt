/*
 * Makes HtmlPreviewScreen a navigation destination: invoking this class composes that screen with
 * the AppViewModel passed in at construction.
 */
package pro.zalvidor.claudectl.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import pro.zalvidor.claudectl.ui.screens.html.HtmlPreviewScreen

internal class AppNavHostHtmlPreviewScreen(
    private val viewModel: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        HtmlPreviewScreen(viewModel)
    }
}
