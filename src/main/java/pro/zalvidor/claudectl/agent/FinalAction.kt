/*
 * Defines a three-valued enum; nothing shown here reads or switches on it.
 */
package pro.zalvidor.claudectl.agent

enum class FinalAction { REPORT, REPORT_AND_COMMIT, JUST_STOP }
