package pro.zalvidor.claudectl.ui.dialogs

import androidx.compose.runtime.Composable

/** Returns the given text unchanged as a label. */
object WorkspaceDialogLevelText {
    /**
     * Same composable call shape as WorkspaceDialogLevelLabel, but the text passes through
     * untouched.
     */
    @Composable
    operator fun invoke(text: String): String = text
}
