package pro.zalvidor.claudectl.ui.dialogs

import pro.zalvidor.claudectl.ui.AppViewModel

/** Dismisses the workspace-picker dialog. */
class WorkspacePickerDismiss(private val viewModel: AppViewModel) : () -> Unit {
    /**
     * Implementing () -> Unit lets an instance be passed directly as a callback.
     */
    override fun invoke() = viewModel.dismissDialog()
}
