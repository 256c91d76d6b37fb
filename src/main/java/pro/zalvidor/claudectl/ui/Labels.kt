package pro.zalvidor.claudectl.ui

import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.agent.AgentStatus
import pro.zalvidor.claudectl.agent.SlashCommand
import pro.zalvidor.claudectl.agent.SlashGroup
import pro.zalvidor.claudectl.agent.StartRefusal
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.domain.AccessMethod
import pro.zalvidor.claudectl.domain.HostType
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.domain.RuleKind
import pro.zalvidor.claudectl.service.NotificationKind
import pro.zalvidor.claudectl.ssh.HostProbe

// UI-side display vocabulary: each function maps a domain value to a string resource id.

/** Short label of an auto-approve level, from the `aa_levelN_short` family. */
fun levelShortLabel(level: AutoApproveLevel): Int = when (level) {
    // There is no else branch, so adding a level stops compilation here and in the two functions
    // below until each family maps it.
    AutoApproveLevel.OFF -> R.string.aa_level0_short
    AutoApproveLevel.EDITS -> R.string.aa_level1_short
    AutoApproveLevel.ALLOWLIST -> R.string.aa_level2_short
    AutoApproveLevel.ALL -> R.string.aa_level3_short
}

/** Card title of an auto-approve level, from the `aa_levelN_title` family. */
fun levelTitle(level: AutoApproveLevel): Int = when (level) {
    AutoApproveLevel.OFF -> R.string.aa_level0_title
    AutoApproveLevel.EDITS -> R.string.aa_level1_title
    AutoApproveLevel.ALLOWLIST -> R.string.aa_level2_title
    AutoApproveLevel.ALL -> R.string.aa_level3_title
}

/** Full description of an auto-approve level, from the `aa_levelN_desc` family. */
fun levelDescription(level: AutoApproveLevel): Int = when (level) {
    AutoApproveLevel.OFF -> R.string.aa_level0_desc
    AutoApproveLevel.EDITS -> R.string.aa_level1_desc
    AutoApproveLevel.ALLOWLIST -> R.string.aa_level2_desc
    AutoApproveLevel.ALL -> R.string.aa_level3_desc
}

/** The flags passed to `claude` for the selected level, as one command line. Arguments that
 *  contain spaces are wrapped in double quotes. */
fun levelFlags(level: AutoApproveLevel, allowRules: List<String>): String {
    val flags = level.flags(allowRules)
    // With no flags, the line spells out the default permission mode instead of showing an empty
    // string.
    if (flags.isEmpty()) return "claude --permission-mode default"
    // Only a space triggers quoting. For example, `Bash(git status)` becomes `"Bash(git status)"`,
    // while `Edit` stays bare.
    return flags.joinToString(" ") { if (it.contains(' ')) "\"$it\"" else it }
}

/** Label of an agent status. */
fun statusLabel(status: AgentStatus): Int = when (status) {
    AgentStatus.STARTING -> R.string.agent_status_starting
    AgentStatus.RUNNING -> R.string.agent_status_running
    AgentStatus.IDLE -> R.string.agent_status_idle
    AgentStatus.AWAITING_PERMISSION -> R.string.agent_status_permission
    AgentStatus.ERROR -> R.string.agent_status_error
}

/** Reason an agent could not be started; anything other than the known refusals reads as a
 *  generic failure. */
fun startRefusalLabel(refusal: StartRefusal?): Int = when (refusal) {
    // The else branch below sends null and every other refusal value to the generic failure label.
    StartRefusal.NotConnected -> R.string.agent_refusal_not_connected
    StartRefusal.AlreadyRunning -> R.string.agent_refusal_already_running
    else -> R.string.agent_refusal_failed
}

/** Label of the host kind. */
fun hostTypeLabel(type: HostType): Int = when (type) {
    HostType.SERVER -> R.string.host_type_server
    HostType.HOME_PC -> R.string.host_type_home_pc
}

/** Label of how the host is reached. */
fun accessMethodLabel(method: AccessMethod): Int = when (method) {
    // There is no else branch here either, so adding an access method breaks compilation until it
    // gets a label.
    AccessMethod.DIRECT -> R.string.access_direct
    AccessMethod.DDNS -> R.string.access_ddns
    AccessMethod.OVERLAY -> R.string.access_overlay
    AccessMethod.VPS_TUNNEL -> R.string.access_vps
}

/** Tab label of the allow / deny rule lists. */
fun ruleTabLabel(kind: RuleKind): Int = when (kind) {
    RuleKind.ALLOW -> R.string.lists_tab_allow
    RuleKind.DENY -> R.string.lists_tab_deny
}

/** Notification-channel name, as carried by [NotificationKind.channelName]. */
fun notificationKindLabel(kind: NotificationKind): Int = kind.channelName

/** Label of a host probe verdict; no verdict yet reads as unknown. */
fun probeVerdictLabel(verdict: HostProbe.Verdict?): Int = when (verdict) {
    is HostProbe.Verdict.Reachable -> R.string.probe_reachable
    is HostProbe.Verdict.NotSsh -> R.string.probe_not_ssh
    is HostProbe.Verdict.Unresolved -> R.string.probe_unresolved
    is HostProbe.Verdict.PortClosed -> R.string.probe_port_closed
    is HostProbe.Verdict.Timeout ->
        if (verdict.tailnet) R.string.probe_tailnet_offline else R.string.probe_timeout
    is HostProbe.Verdict.NoRoute ->
        if (verdict.tailnet) R.string.probe_no_vpn else R.string.probe_no_route
    // A missing verdict reads as unknown rather than as a failure.
    null -> R.string.probe_unknown
}

/** Hint shown for a probe verdict, or null when there is no verdict. Timeout and NoRoute share
 *  the same advice, which depends on whether the host is a home PC. */
fun probeAdviceLabel(
    verdict: HostProbe.Verdict?,
    profile: Profile,
): Int? = when (verdict) {
    is HostProbe.Verdict.Reachable -> R.string.probe_advice_reachable
    is HostProbe.Verdict.NotSsh -> R.string.probe_advice_not_ssh
    is HostProbe.Verdict.Unresolved -> {
        // Overlay access gets its own unresolved-name advice, and every other access method shares
        // the generic one.
        if (profile.accessMethod == AccessMethod.OVERLAY) {
            R.string.probe_advice_unresolved_overlay
        } else {
            R.string.probe_advice_unresolved
        }
    }
    is HostProbe.Verdict.PortClosed -> R.string.probe_advice_port_closed
    is HostProbe.Verdict.Timeout, is HostProbe.Verdict.NoRoute ->
        if (profile.isHomePc) {
            // This choice depends only on the profile, not on the verdict's tailnet flag, so a
            // home PC gets the same advice for both verdicts.
            R.string.probe_advice_home_pc_offline
        } else {
            R.string.probe_advice_timeout
        }
    null -> null
}

/** Description of a slash command, keyed by the command text. */
fun commandDescription(command: SlashCommand): Int = when (command.command) {
    "/status" -> R.string.cmd_status
    "/permissions" -> R.string.cmd_permissions
    "/mcp" -> R.string.cmd_mcp
    "/help" -> R.string.cmd_help
    "/init" -> R.string.cmd_init
    "/compact" -> R.string.cmd_compact
    "/context" -> R.string.cmd_context
    "/clear" -> R.string.cmd_clear
    "/model" -> R.string.cmd_model
    "/usage" -> R.string.cmd_usage
    "/agents" -> R.string.cmd_agents
    "/config" -> R.string.cmd_config
    "/effort" -> R.string.cmd_effort
    "/memory" -> R.string.cmd_memory
    else -> R.string.cmd_hooks // any other command falls back to the /hooks description
}

/** Title of a slash command group. */
fun commandGroupTitle(group: SlashGroup): Int = when (group) {
    SlashGroup.SESSION -> R.string.cmd_group_session
    SlashGroup.MODEL -> R.string.cmd_group_model
    SlashGroup.INFO -> R.string.cmd_group_info
    SlashGroup.PROJECT -> R.string.cmd_group_project
}
