package pro.zalvidor.claudectl.domain

import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel

/**
 * An SSH target the app connects to. The credential in use is selected by [authMethod].
 *
 * [hasSecret]/[hasKey] just record that a secret is stored.
 *
 * [agentLimit] is the per-profile cap on concurrently visible Claude Code agents.
 */
data class Profile(
    val id: String,
    val name: String,
    val host: String,
    val port: Int = DEFAULT_PORT,
    val username: String,
    val authMethod: AuthMethod = AuthMethod.KEY,
    /** True when a password (or key passphrase) is stored for this profile. */
    val hasSecret: Boolean = false,
    /** True when a private key is stored for this profile. */
    val hasKey: Boolean = false,
    val keyType: String? = null,
    val keyBits: Int? = null,
    val keyComment: String? = null,
    /** Run agents inside a tmux session so they survive disconnects. */
    val useTmux: Boolean = true,
    val agentLimit: Int = DEFAULT_AGENT_LIMIT,
    /** Default auto-approve level for this profile. */
    val defaultAutoApprove: AutoApproveLevel = AutoApproveLevel.OFF,
    /** Whether launching/connecting to this profile requires a biometric unlock. */
    val biometricRequired: Boolean = true,
    /** Display order in the profile list (0 = top). */
    val sortIndex: Int = 0,
    val hostType: HostType = HostType.SERVER,
    val accessMethod: AccessMethod = AccessMethod.DIRECT,
) {
    /**
     * Plain concatenation with no username, e.g. host "srv" and port 2222 give "srv:2222". The
     * target property adds the username in front.
     */
    val hostPort: String get() = "$host:$port"

    /** True for home-PC targets. */
    val isHomePc: Boolean get() = hostType == HostType.HOME_PC

    /** SSH connect timeout, millis. Longer for home-PC targets. */
    val connectTimeoutMillis: Int
        get() = if (isHomePc) HOME_PC_CONNECT_TIMEOUT_MS else CONNECT_TIMEOUT_MS

    /**
     * Keepalive misses before declaring the link dead.
     * More tolerant for home-PC targets.
     */
    val keepaliveCountMax: Int get() = if (isHomePc) 6 else 3

    /** Human-readable ssh target string. */
    val target: String get() = "$username@$host:$port"

    companion object {
        /**
         * Standard SSH port, used when a profile gives none.
         */
        const val DEFAULT_PORT = 22
        const val DEFAULT_AGENT_LIMIT = 5
        /**
         * Inclusive bounds for agentLimit, so the default of 5 lies within them.
         */
        const val MIN_AGENT_LIMIT = 1
        const val MAX_AGENT_LIMIT = 10

        /** SSH connect timeout for a server target. */
        const val CONNECT_TIMEOUT_MS = 20_000
        /** Longer connect timeout for a home PC. */
        const val HOME_PC_CONNECT_TIMEOUT_MS = 45_000
    }
}
