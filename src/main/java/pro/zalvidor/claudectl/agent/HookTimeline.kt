package pro.zalvidor.claudectl.agent

/**
 * An ordered summary of one account's recent hook activity: the last effective tool
 * call, whether the agent is currently waiting on a permission prompt, whether the
 * turn has ended, and allow/deny/ask counters.
 */
data class HookTimeline(
    val lastTool: HookEvent? = null, // most recent PRE event whose decision isn't PLAN
    val waitingForPermission: Boolean = false, // most recent event is an undecided PRE outside plan mode
    val turnEnded: Boolean = false, // most recent event is a STOP
    val allowed: Int = 0,
    val denied: Int = 0,
    val asked: Int = 0,
) {
    companion object {
        /** Builds the summary from events in order. PRE events with the PLAN decision
         *  are left out of [lastTool] and the counters. */
        fun of(events: List<HookEvent>): HookTimeline {
            // An empty list yields the defaults: no lastTool, not waiting, not ended, all counters
            // zero.
            val lastEvent = events.lastOrNull()
            // Same filter as effective, so this is effective's last element, or null when there is
            // none.
            val lastToolEvent = events.lastOrNull { it.kind == HookEvent.Kind.PRE && it.decision != HookEvent.Decision.PLAN }

            val effective = events.filter { it.kind == HookEvent.Kind.PRE && it.decision != HookEvent.Decision.PLAN }
            // Only the final event decides: any later POST or STOP clears the wait, and a PRE in
            // plan mode never counts.
            val waiting = lastEvent?.let { last ->
                last.kind == HookEvent.Kind.PRE &&
                    last.decision == HookEvent.Decision.NONE &&
                    last.permissionMode != "plan"
            } ?: false
            val endedTurn = lastEvent?.kind == HookEvent.Kind.STOP
            val allowed = effective.count { it.decision == HookEvent.Decision.ALLOW }
            val denied = effective.count { it.decision == HookEvent.Decision.DENY }
            // Undecided PREs in "default" mode are the ones that prompted the user.
            val asked = effective.count { it.decision == HookEvent.Decision.NONE && it.permissionMode == "default" }

            return HookTimeline(
                lastTool = lastToolEvent,
                waitingForPermission = waiting,
                turnEnded = endedTurn,
                allowed = allowed,
                denied = denied,
                asked = asked,
            )
        }
    }
}
