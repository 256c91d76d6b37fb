package pro.zalvidor.claudectl.ui

/** Sends each key sequence to the agent, in order. */
internal suspend fun sendKeysTo(keys: List<ByteArray>, model: AppViewModel, agentId: String) {
    // Sent in list order; if one send throws, later sequences are not sent.
    for (bytes in keys) {
        model.container.agentManager.sendKey(agentId, bytes)
    }
}
