package pro.zalvidor.claudectl.agent

import pro.zalvidor.claudectl.terminal.TerminalKeys

/** The fixed slash commands offered on the agent screen. */
object SlashCommands {

    /** The fixed commands, in presentation order. */
    val BASE: List<SlashCommand> = listOf(
        // Session commands; only /clear is marked destructive.
        SlashCommand("/context", SlashGroup.SESSION),
        SlashCommand("/compact", SlashGroup.SESSION),
        SlashCommand("/clear", SlashGroup.SESSION, destructive = true),
        // Model and configuration commands.
        SlashCommand("/model", SlashGroup.MODEL),
        SlashCommand("/effort", SlashGroup.MODEL),
        SlashCommand("/permissions", SlashGroup.MODEL),
        SlashCommand("/config", SlashGroup.MODEL),
        // Informational commands.
        SlashCommand("/status", SlashGroup.INFO),
        SlashCommand("/usage", SlashGroup.INFO),
        SlashCommand("/help", SlashGroup.INFO),
        // Project and integration commands.
        SlashCommand("/init", SlashGroup.PROJECT),
        SlashCommand("/memory", SlashGroup.PROJECT),
        SlashCommand("/agents", SlashGroup.PROJECT),
        SlashCommand("/mcp", SlashGroup.PROJECT),
        SlashCommand("/hooks", SlashGroup.PROJECT),
    )

    /** The commands belonging to one group, in presentation order. */
    fun of(group: SlashGroup): List<SlashCommand> = BASE.filter { it.group == group }

    /**
     * The key sequence that submits [command]: Ctrl+U clears the input line, the command is sent
     * literally, and Enter submits it.
     */
    fun keySequence(command: SlashCommand): List<ByteArray> = listOf(
        TerminalKeys.CTRL_U,
        command.command.toByteArray(Charsets.US_ASCII),
        TerminalKeys.ENTER,
    )
}
