package pro.zalvidor.claudectl.ui.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.ui.levelShortLabel

/**
 * Renders a workspace's approval level as its compact label.
 */
object WorkspaceDialogLevelLabel {

    /**
     * Composable because stringResource resolves the label from the current composition's
     * resources.
     */
    @Composable
    operator fun invoke(level: AutoApproveLevel): String = stringResource(levelShortLabel(level))
}
