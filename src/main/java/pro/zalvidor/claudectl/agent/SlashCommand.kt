package pro.zalvidor.claudectl.agent

/**
 * A slash command offered on the agent screen.
 *
 * [destructive] marks a command the UI should confirm before sending. [group] is the row the
 * command's chip is shown in.
 */
data class SlashCommand(
    val command: String,
    val group: SlashGroup,
    val destructive: Boolean = false,
)
