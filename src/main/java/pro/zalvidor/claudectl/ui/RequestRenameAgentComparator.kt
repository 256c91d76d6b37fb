package pro.zalvidor.claudectl.ui

import pro.zalvidor.claudectl.agent.Agent

/** Orders agents by start time, oldest first. */
class RequestRenameAgentComparator<T> : Comparator<Agent> {
    /**
     * Equal start times compare as 0, so a stable sort keeps their order.
     */
    override fun compare(
        a: Agent,
        b: Agent,
    ): Int = compareValues(a.startedAt, b.startedAt)
}
