/*
 * Enumerates the two agent kinds, CLAUDE and SHELL.
 */
package pro.zalvidor.claudectl.agent

enum class AgentKind {
    CLAUDE,

    SHELL,
}
