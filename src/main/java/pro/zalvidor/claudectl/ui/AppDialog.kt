package pro.zalvidor.claudectl.ui

import pro.zalvidor.claudectl.agent.Agent
import pro.zalvidor.claudectl.agent.ClaudeSession
import pro.zalvidor.claudectl.agent.SlashCommand
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.domain.Workspace
import pro.zalvidor.claudectl.ssh.HostProbe

/**
 * Every dialog the root can be showing, modelled as a single sum type.
 */
sealed interface AppDialog {

    /**
     * These are data classes, so two dialogs with equal fields compare equal. A state holder that
     * checks equality treats them as the same dialog.
     */
    data class NewWorkspace(val profileId: String) : AppDialog
    data class PickWorkspaceForAgent(val profileId: String) : AppDialog
    /**
     * The defaults let this dialog open with loading set before any sessions are fetched. Until
     * they are replaced, sessions is empty and busyWith is null.
     */
    data class PickSession(
        val workspace: Workspace,
        val loading: Boolean,
        val sessions: List<ClaudeSession> = emptyList(),
        val busyWith: String? = null,
    ) : AppDialog

    /**
     * Both counts are fixed when the dialog is built and do not follow later changes.
     */
    data class AgentLimit(val running: Int, val limit: Int) : AppDialog
    data class DeleteProfile(val profile: Profile) : AppDialog
    /**
     * runningAgentName is nullable, so the dialog must also render when it is null.
     */
    data class DeleteWorkspace(val workspace: Workspace, val runningAgentName: String?) : AppDialog
    data class RenameAgent(val agent: Agent, val generatedName: String) : AppDialog
    /**
     * The agent list may be empty. Nothing here requires at least one agent.
     */
    data class StopSessions(val agents: List<Agent>) : AppDialog
    data class SessionsLost(val agents: List<Agent>) : AppDialog
    /**
     * This holds agentId rather than an Agent. The agent must be looked up again by id when the
     * command is confirmed.
     */
    data class ConfirmCommand(val agentId: String, val command: SlashCommand) : AppDialog

    /** Slash-command menu for an agent. */
    data class CommandMenu(val agentId: String) : AppDialog

    /** Auto-approve settings sheet for an agent. */
    data class AutoApproveSheet(val agentId: String) : AppDialog

    /** A failed connection, with the host probe's verdict when one is available. */
    data class ConnectionDiagnosis(
        val profile: Profile,
        val error: String,
        val verdict: HostProbe.Verdict?,
    ) : AppDialog

    /** First contact: trust-on-first-use prompt for an unknown host key. */
    data class HostKeyUnknown(
        val profile: Profile,
        val hostPort: String,
        val keyType: String,
        val base64Key: String,
        val fingerprint: String,
    ) : AppDialog

    /** The host presented a different key than the stored one. */
    data class HostKeyChanged(
        val hostPort: String,
        val stored: String,
        val presented: String,
    ) : AppDialog

    /** The workspace directory is missing. */
    data class MissingDirectory(
        val workspace: Workspace,
        val continueLast: Boolean = false,
        val force: Boolean = false,
        val level: pro.zalvidor.claudectl.autoapprove.AutoApproveLevel? = null,
    ) : AppDialog

    /** The workspace directory overlaps the directory of another workspace. */
    data class DirectoryOverlap(
        val workspace: Workspace,
        val otherName: String,
        val otherPath: String,
        val continueLast: Boolean = false,
        val resume: String? = null,
        val level: pro.zalvidor.claudectl.autoapprove.AutoApproveLevel? = null,
        val sameDirectory: Boolean = false,
    ) : AppDialog

    /** A file already exists at the upload target. */
    data class UploadConflict(val pending: PendingUpload, val remoteSizeBytes: Long) : AppDialog

    /** Biometric gate before raising auto-approve to level 3. */
    data class BiometricForLevel3(val agentId: String?) : AppDialog

    /** Confirmation before enabling level 3. */
    data class ConfirmLevel3(val agentId: String?, val agentName: String, val path: String) : AppDialog

    /** Offer to restart an agent so a new auto-approve level takes effect. */
    data class RestartForLevel(
        val agentId: String,
        val agentName: String,
        val level: pro.zalvidor.claudectl.autoapprove.AutoApproveLevel,
    ) : AppDialog

    /** Rationale for the POST_NOTIFICATIONS runtime permission. */
    data object NotificationRationale : AppDialog

    /** Usage / plan-limits sheet for an agent. */
    data class UsageSheet(val agentId: String) : AppDialog

    /** A permission request from an agent. */
    data class PermissionRequest(val agent: Agent) : AppDialog

    /** The notice that JavaScript is required. */
    data object EnableJavaScript : AppDialog
}
