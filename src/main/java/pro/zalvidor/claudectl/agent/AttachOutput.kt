package pro.zalvidor.claudectl.agent

import pro.zalvidor.claudectl.ssh.ShellChannel

internal suspend fun attachOutput(
    manager: AgentManager,
    channel: ShellChannel,
    session: AgentManager.AgentSession,
    agent: Agent,
) {
    // Each chunk is written to the emulator before publishing, so the detector reads a screen that
    // includes it.
    channel.output().collect { chunk ->
        session.emulator.write(chunk)
        session.publish()
        manager.handle(session, session.detector.onOutput(session.emulator.tailText(12)))
    }
    // Runs only after the output flow completes, when the exit status can be read.
    manager.handle(session, session.detector.onChannelClosed(channel.exitStatus))
    manager.connections.reportChannelClosed(agent.profileId, "channel of \"${agent.name}\" closed")
}
