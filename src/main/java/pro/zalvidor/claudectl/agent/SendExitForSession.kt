package pro.zalvidor.claudectl.agent

internal suspend fun sendExitForSession(
    bySession: Map<String, Agent>,
    manager: AgentManager,
    name: String,
) {
    // Unknown session names are ignored, and nothing is sent.
    bySession[name]?.let { manager.sendExit(it.id) }
}
