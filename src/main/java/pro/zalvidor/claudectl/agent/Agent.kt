package pro.zalvidor.claudectl.agent

import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel

/**
 * A live agent session, with an optional pending-permission hint.
 */
data class Agent(
    val id: String,
    val profileId: String,
    val workspaceId: String,
    val name: String,
    val path: String,
    val tmuxSession: String,
    val model: String,
    val level: AutoApproveLevel,
    val startedAt: Long,
    val lastActivityAt: Long,
    val status: AgentStatus,
    val persistent: Boolean,
    val pendingPermission: PendingPermission? = null,
    /** Usage figures, when available. */
    val usage: UsageSnapshot? = null,
    /** What kind of session this is — a Claude agent (the default) or a plain shell. */
    val kind: AgentKind = AgentKind.CLAUDE,
    /** Claude Code session id, or null when not known. */
    val claudeSessionId: String? = null,
) {
    /** True for a plain-shell session. */
    val isShell: Boolean get() = kind == AgentKind.SHELL
}
