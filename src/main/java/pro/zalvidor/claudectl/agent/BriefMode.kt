package pro.zalvidor.claudectl.agent

/**
 * How much a brief is allowed to do, with the permission mode it runs under.
 *
 *  - [PLAN]  runs in `plan` mode.
 *  - [GATED] runs in `default` mode.
 */
enum class BriefMode(val permissionMode: String) {
    /**
     * Only the string is the permission mode; renaming constants leaves it unchanged.
     */
    PLAN("plan"),
    GATED("default"),
}
