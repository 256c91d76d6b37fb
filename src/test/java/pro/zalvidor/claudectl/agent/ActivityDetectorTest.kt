package pro.zalvidor.claudectl.agent

import org.junit.Assert.assertEquals
import org.junit.Test
import pro.zalvidor.claudectl.agent.AgentStatus.AWAITING_PERMISSION
import pro.zalvidor.claudectl.agent.AgentStatus.ERROR
import pro.zalvidor.claudectl.agent.AgentStatus.IDLE
import pro.zalvidor.claudectl.agent.AgentStatus.RUNNING
import pro.zalvidor.claudectl.agent.AgentStatus.STARTING

class ActivityDetectorTest {

    private var clock = 0L
    private val detector = ActivityDetector(idleThresholdMillis = 4_000, now = { clock })

    @Test
    fun outputRunsQuietFinishesAndPromptsWait() {
        // No output yet: a tick never reports a finish.
        clock = 10_000
        assertEquals(emptyList<AgentEvent>(), detector.onTick())

        assertEquals(listOf(AgentEvent.StatusChanged(STARTING, RUNNING)), detector.onOutput("● Reading files…"))
        clock += 3_999
        assertEquals(emptyList<AgentEvent>(), detector.onTick())
        clock += 1
        assertEquals(
            listOf(AgentEvent.StatusChanged(RUNNING, IDLE), AgentEvent.Finished(asking = false)),
            detector.onTick(),
        )

        // A permission prompt waits however long it stays quiet.
        val prompt = " Bash command\n   npm test\n Do you want to proceed?\n ❯ 1. Yes\n   2. No"
        assertEquals(
            listOf(AgentEvent.StatusChanged(IDLE, AWAITING_PERMISSION), AgentEvent.PermissionRequested("Bash", "npm test")),
            detector.onOutput(prompt),
        )
        clock += 60_000
        assertEquals(emptyList<AgentEvent>(), detector.onTick())
        assertEquals(listOf(AgentEvent.StatusChanged(AWAITING_PERMISSION, RUNNING)), detector.onUserDecision())
        // The answer starts the quiet time afresh: a tick before the redraw is no finish.
        assertEquals(emptyList<AgentEvent>(), detector.onTick())

        // A run that ends on a question is reported as asking.
        detector.onOutput("● Which file should I change?")
        clock += 4_000
        assertEquals(
            listOf(AgentEvent.StatusChanged(RUNNING, IDLE), AgentEvent.Finished(asking = true)),
            detector.onTick(),
        )
    }

    @Test
    fun channelCloseAndReconnect() {
        assertEquals(listOf(AgentEvent.StatusChanged(STARTING, ERROR)), detector.onChannelClosed(1))
        assertEquals(listOf(AgentEvent.StatusChanged(ERROR, IDLE)), detector.onChannelClosed(0))
        // An agent that was running when the link dropped and is quiet now has finished.
        assertEquals(
            listOf(AgentEvent.StatusChanged(RUNNING, IDLE), AgentEvent.Finished(asking = false)),
            detector.reconcileAfterReconnect("● Done.", wasRunning = true),
        )
    }
}
