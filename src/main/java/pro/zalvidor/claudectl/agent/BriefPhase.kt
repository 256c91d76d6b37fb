package pro.zalvidor.claudectl.agent

/**
 * The whole of what a background job is doing, as a table of transitions driven by
 * [Event]s.
 */
enum class BriefPhase {
    /** Not launched yet. */
    DRAFT,

    /** Launched to plan. No rights. */
    PLANNING,

    /** A plan arrived and is waiting on approval. No rights. */
    PLAN_READY,

    /** Launched with rights — directly, or approved into this from [PLAN_READY]. */
    RUNNING,

    /** Blocked on a question. Rights held open. */
    ASKING,

    /** Ended cleanly. */
    DONE,

    /** Stopped before it finished. */
    STOPPED,

    /** Hit a budget limit. Extending returns it to [RUNNING]. */
    BUDGET_HALTED,
    ;

    /** True in the states that hold rights. */
    val grantsRights: Boolean get() = this == RUNNING || this == ASKING

    /** False for drafts and for finished briefs. */
    fun isActive(): Boolean = this != DRAFT && this != DONE && this != STOPPED

    /**
     * BUDGET_HALTED is neither terminal nor inactive, so it can still be extended or stopped.
     */
    val isTerminal: Boolean get() = this == DONE || this == STOPPED

    /**
     * The phase [event] moves this one to, or null when the event does not apply here.
     */
    fun next(event: Event): BriefPhase? = when (event) {
        is Event.Launched -> when (this) {
            // Relaunch works only from DRAFT or finished phases; a budget halt must be extended or
            // stopped first.
            DRAFT, STOPPED, DONE -> if (event.skipPlan) RUNNING else PLANNING
            else -> null
        }
        Event.PlanArrived -> if (this == PLANNING) PLAN_READY else null
        Event.PlanApproved -> if (this == PLAN_READY) RUNNING else null
        Event.Question -> if (this == RUNNING) ASKING else null
        Event.Answered -> if (this == ASKING) RUNNING else null
        // A turn ending while planning does not finish the brief; planning ends only when a plan
        // arrives.
        Event.TurnEnded -> when (this) {
            RUNNING, ASKING -> DONE
            else -> null
        }
        // Applies in every active phase, including planning and budget halts; finished briefs
        // ignore it.
        Event.BriefStopped -> if (isActive()) STOPPED else null
        Event.BudgetExhausted -> when (this) {
            // Only phases holding rights are halted; planning phases are never budget-halted.
            RUNNING, ASKING -> BUDGET_HALTED
            else -> null
        }
        Event.BudgetExtended -> if (this == BUDGET_HALTED) RUNNING else null
        Event.AgentGone -> if (isActive()) STOPPED else null
    }

    sealed interface Event {
        /** A brief was launched; with [skipPlan] it goes straight to running. */
        data class Launched(val skipPlan: Boolean) : Event

        data object PlanArrived : Event

        data object PlanApproved : Event

        /** The brief is blocked on a human. */
        data object Question : Event

        data object Answered : Event

        data object TurnEnded : Event

        data object BriefStopped : Event

        data object BudgetExhausted : Event

        data object BudgetExtended : Event

        /** The agent is gone and no answer is coming. */
        data object AgentGone : Event
    }
}
