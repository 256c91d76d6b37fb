package pro.zalvidor.claudectl.agent

/** Presentation groups for the slash-command chips. */
enum class SlashGroup {
    /** Commands targeting the current Claude session. */
    SESSION,

    /** Model and configuration controls. */
    MODEL,

    /** Commands that request information. */
    INFO,

    /** Project, memory, extension, and hook commands. */
    PROJECT,
}
