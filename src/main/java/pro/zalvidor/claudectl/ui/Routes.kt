package pro.zalvidor.claudectl.ui

/**
 * Screen route catalog, shared by the navigation graph and the bottom bar.
 */
object Routes {
    const val KNOWN_HOSTS: String = "known_hosts"
    const val PROFILE: String = "profile"
    const val AGENTS: String = "agents"
    const val SERVER: String = "server"
    const val SERVERS: String = "servers"
    const val SETTINGS: String = "settings"

    const val HTML: String = "html"
    const val MARKDOWN: String = "markdown"

    const val RULES: String = "rules"

    const val HOME_PC_SETUP: String = "home_pc_setup"

    const val AUTOAPPROVE: String = "autoapprove"

    const val DESKTOP: String = "desktop"

    const val ONBOARDING: String = "onboarding"

    const val EXEC: String = "exec"

    const val FILES: String = "files"

    /** The top-level destinations of the bottom bar, in display order. */
    val bottomSections: List<String> = listOf(
        SERVERS,
        AGENTS,
        FILES,
        AUTOAPPROVE,
        SETTINGS,
    )

    /** Maps any route (or null) to the bottom section it belongs to; unknown routes and null
     *  fall back to Servers. */
    fun sectionOf(route: String?): String = when (route) {
        // Sub-screens highlight their parent tab: exec under Agents, the HTML and Markdown viewers
        // under Files, rules under Auto-approve, and known hosts under Settings. Server, profile,
        // home-PC setup, desktop and onboarding are not listed, so they fall to Servers.
        AGENTS, EXEC -> AGENTS
        FILES, HTML, MARKDOWN -> FILES
        AUTOAPPROVE, RULES -> AUTOAPPROVE
        KNOWN_HOSTS, SETTINGS -> SETTINGS
        else -> SERVERS
    }

    /** Whether the bottom bar is shown on [route]; screens with their own chrome hide it. */
    fun showsBottomBar(route: String?): Boolean = when (route) {
        // Agents hides the bar even though it is a bottom section, while exec, which maps to it,
        // still shows the bar.
        AGENTS -> false
        ONBOARDING -> false
        DESKTOP -> false
        else -> true
    }
}
