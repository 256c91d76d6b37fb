/*
 * Holds the path, auto-approve level and model typed for a workspace, defaulting to edits and the
 * workspace default model.
 */
package pro.zalvidor.claudectl.ui

import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.domain.Workspace

data class WorkspaceDraft(val path: String = "", val level: AutoApproveLevel = AutoApproveLevel.EDITS, val model: String = Workspace.DEFAULT_MODEL)
