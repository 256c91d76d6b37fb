package pro.zalvidor.claudectl.agent

/**
 * Output-driven state machine for one agent. Callers pass a [now] clock lambda and feed events
 * to it.
 *
 * `RUNNING` is entered on output, and a run is reported as finished once output has been quiet
 * for [idleThresholdMillis] (or right away when a reconnect finds a previously running agent quiet).
 */
class ActivityDetector(
    private val idleThresholdMillis: Long,
    private val now: () -> Long = System::currentTimeMillis,
) {
    var status: AgentStatus = AgentStatus.STARTING
        private set

    /**
     * Starts the quiet clock at construction, but onTick ignores it until sawOutput is set.
     */
    private var lastOutputAt: Long = now()
    private var sawOutput: Boolean = false
    private var lastTail: String = ""

    /** Real output bytes arrived from the channel. */
    fun onOutput(tailText: String): List<AgentEvent> {
        lastOutputAt = now()
        sawOutput = true
        lastTail = tailText
        return if (PermissionPromptPatterns.looksLikePrompt(tailText)) {
            val inv = PermissionPromptPatterns.extractInvocation(tailText)
            // The PermissionRequested event is appended even when the status is already
            // AWAITING_PERMISSION, so each prompt-looking output repeats it.
            transition(AgentStatus.AWAITING_PERMISSION) +
                AgentEvent.PermissionRequested(inv?.first, inv?.second)
        } else {
            transition(AgentStatus.RUNNING)
        }
    }

    /** Periodic tick — promotes a quiet run to IDLE and fires [AgentEvent.Finished]. */
    fun onTick(): List<AgentEvent> {
        // No real output yet → never "finished".
        if (!sawOutput) return emptyList()
        // Only RUNNING goes quiet into IDLE. A pending permission prompt stays pending however
        // long output is silent, and Finished fires once per run because the status becomes IDLE.
        if (status != AgentStatus.RUNNING) return emptyList()
        // With a 5000 ms threshold and output last at 1000, a tick at 5999 does nothing and one at
        // 6000 finishes.
        if (now() - lastOutputAt < idleThresholdMillis) return emptyList()
        return transition(AgentStatus.IDLE) + AgentEvent.Finished(asking = AgentQuestion.isAsking(lastTail))
    }

    /** The shell channel closed. A clean exit is IDLE (done); anything else is ERROR. */
    fun onChannelClosed(exitStatus: Int): List<AgentEvent> = transition(
        if (exitStatus == 0) AgentStatus.IDLE else AgentStatus.ERROR,
    )

    /** A user decision or input — back to running. */
    // The quiet clock starts again, so a tick before the redraw reports no finish.
    fun onUserDecision(): List<AgentEvent> = transition(AgentStatus.RUNNING).also { lastOutputAt = now() }

    /**
     * Reconciles state after re-opening a channel. [tailText] is the screen/scrollback snapshot,
     * [wasRunning] whether the agent was running when the link dropped. A visible permission prompt
     * means awaiting permission; otherwise, if we were running, the run is reported finished, and
     * if not, the agent is simply idle.
     */
    fun reconcileAfterReconnect(tailText: String, wasRunning: Boolean): List<AgentEvent> {
        if (PermissionPromptPatterns.looksLikePrompt(tailText)) {
            val inv = PermissionPromptPatterns.extractInvocation(tailText)
            return transition(AgentStatus.AWAITING_PERMISSION) +
                AgentEvent.PermissionRequested(inv?.first, inv?.second)
        }
        // Resets the clock so later ticks measure quiet from the reconnect, not from before the
        // drop.
        lastOutputAt = now()
        return if (wasRunning) {
            // Forcing RUNNING first makes the IDLE transition always emit StatusChanged(RUNNING,
            // IDLE), even if the status was already IDLE.
            status = AgentStatus.RUNNING
            sawOutput = true
            lastTail = tailText
            transition(AgentStatus.IDLE) + AgentEvent.Finished(asking = AgentQuestion.isAsking(tailText))
        } else {
            transition(AgentStatus.IDLE)
        }
    }

    private fun transition(target: AgentStatus): List<AgentEvent> {
        // Same-status transitions emit nothing, so repeated output while RUNNING yields no events.
        if (target == status) return emptyList()
        val from = status
        status = target
        return listOf(AgentEvent.StatusChanged(from, target))
    }
}
