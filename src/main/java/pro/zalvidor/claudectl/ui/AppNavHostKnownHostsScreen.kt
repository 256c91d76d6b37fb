/*
 * Makes the known-hosts screen a navigation destination: invoking this class composes
 * KnownHostsScreen with the AppViewModel passed in at construction.
 */
package pro.zalvidor.claudectl.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import pro.zalvidor.claudectl.ui.screens.knownhosts.KnownHostsScreen

internal class AppNavHostKnownHostsScreen(
    private val viewModel: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        KnownHostsScreen(viewModel)
    }
}
