package pro.zalvidor.claudectl.agent

import pro.zalvidor.claudectl.ssh.ShellChannel

internal suspend fun reattachOutput(
    manager: AgentManager,
    channel: ShellChannel,
    restored: AgentManager.AgentSession,
    agent: Agent,
) {
    // Same order as a fresh attach: write, publish, then run detection on the last 12 lines.
    channel.output().collect { chunk ->
        restored.emulator.write(chunk)
        restored.publish()
        manager.handle(restored, restored.detector.onOutput(restored.emulator.tailText(12)))
    }
    // Reached only once the output flow ends; the connection is told afterwards.
    manager.handle(restored, restored.detector.onChannelClosed(channel.exitStatus))
    manager.connections.reportChannelClosed(agent.profileId, "channel of \"${agent.name}\" closed")
}
