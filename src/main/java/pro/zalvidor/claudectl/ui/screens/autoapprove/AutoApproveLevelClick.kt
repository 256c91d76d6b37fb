/*
 * Acts as a click callback for one auto-approve level: because it implements () -> Unit, an
 * instance can be passed wherever a lambda is expected. Invoking it sends the level to the view
 * model, either straight away or through a confirmation dialog.
 */
package pro.zalvidor.claudectl.ui.screens.autoapprove

import pro.zalvidor.claudectl.agent.Agent
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.ui.AppDialog
import pro.zalvidor.claudectl.ui.AppViewModel

internal class AutoApproveLevelClick(
    private val level: AutoApproveLevel,
    private val viewModel: AppViewModel,
    private val agent: Agent?,
    private val profile: Profile?
) : () -> Unit {
    override fun invoke() {
        // With no agent, a null id is passed on either path, and the dialog's name and path fall
        // back to the profile's, then to an empty string.
        when (level) {
            // The ALL level is applied only after the user confirms it in a dialog.
            AutoApproveLevel.ALL -> viewModel.showDialog(
                AppDialog.ConfirmLevel3(
                    agent?.id,
                    agent?.name ?: profile?.name.orEmpty(),
                    agent?.path ?: profile?.target.orEmpty(),
                )
            )
            else -> viewModel.applyLevel(agent?.id, level)
        }
    }
}
