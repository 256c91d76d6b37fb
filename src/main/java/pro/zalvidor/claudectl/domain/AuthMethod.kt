package pro.zalvidor.claudectl.domain

/**
 * SSH authentication method for a host.
 */
enum class AuthMethod {
    /** Password-only — no SSH key. */
    PASSWORD,

    /** SSH key without a passphrase. */
    KEY,

    /** SSH key protected by a passphrase. */
    KEY_PASSPHRASE;

    /** True when the method needs an SSH key. */
    val usesKey: Boolean get() = this != PASSWORD

    /** True when the method needs a secret (password or passphrase). */
    val usesSecret: Boolean get() = this != KEY
}
