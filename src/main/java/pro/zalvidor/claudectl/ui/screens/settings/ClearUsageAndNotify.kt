/*
 * Clears usage data through the view model and flashes a message saying whether it succeeded.
 */
package pro.zalvidor.claudectl.ui.screens.settings

import pro.zalvidor.claudectl.ui.AppViewModel

private suspend fun clearUsageAndNotify(
    viewModel: AppViewModel,
    usageCleared: String,
    usageNotCleared: String,
) {
    val ok = viewModel.clearUsageData()
    viewModel.flash(if (ok) usageCleared else usageNotCleared)
}
