package pro.zalvidor.claudectl.agent

object SessionOffer {

    data class Busy(val sessionId: String?, val startedAtSeconds: Long)

    sealed interface Decision {
        data object StartFresh : Decision

        data class Ask(val sessions: List<ClaudeSession>) : Decision
    }

    fun decide(saved: List<ClaudeSession>, busy: List<Busy> = emptyList()): Decision {
        val free = saved.filterNot { isOpen(it, busy) }
        return if (free.isEmpty()) Decision.StartFresh else Decision.Ask(free)
    }

    // A session counts as open when a running process holds it or it changed after such a process started.
    fun isOpen(session: ClaudeSession, busy: List<Busy>): Boolean =
        busy.any { it.sessionId == session.id || session.modifiedAtSeconds >= it.startedAtSeconds }
}
