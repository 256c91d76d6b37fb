package pro.zalvidor.claudectl.agent

/** How a stop of an agent ended. */
enum class StopOutcome {
    /** The agent stopped on request. */
    CLEAN,

    /** The agent had to be killed outright. */
    FORCED,

    /** The agent was already gone. */
    GONE,
}
