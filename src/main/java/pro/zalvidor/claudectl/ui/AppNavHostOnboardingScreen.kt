/*
 * Makes the onboarding screen a navigation destination. Its finish callback removes the current
 * back-stack entry and then opens the profile route.
 */
package pro.zalvidor.claudectl.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pro.zalvidor.claudectl.ui.screens.onboarding.OnboardingScreen

internal class AppNavHostOnboardingScreen(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Drop onboarding from the back stack before opening the profile screen
        val onDone = remember(navController) {
            {
                // The pop has to run before navigateTo. In the reverse order, popBackStack would
                // remove whatever entry navigateTo had just added rather than onboarding.
                navController.popBackStack()
                navigateTo(navController, "profile")
            }
        }
        OnboardingScreen(onDone)
    }
}
