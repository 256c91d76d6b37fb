/*
 * Checks raw profile form input and records one reason per failing field in a map, so a form can
 * show every problem at once. Validity is simply an empty map.
 */
package pro.zalvidor.claudectl.domain

/** Result of validating profile form fields. Pure: no Android, no secrets. */
data class ProfileValidation(val errors: Map<Field, Reason>) {
    val isValid: Boolean get() = errors.isEmpty()

    enum class Field { NAME, HOST, PORT, USERNAME, AGENT_LIMIT, CREDENTIAL }
    enum class Reason { REQUIRED, OUT_OF_RANGE }

    companion object {
        /**
         * Validate a profile's form input. A KEY auth method needs key material;
         * PASSWORD needs a password entered; KEY_PASSPHRASE needs both.
         */
        fun of(
            name: String,
            host: String,
            port: Int,
            username: String,
            agentLimit: Int,
            method: AuthMethod,
            hasKeyMaterial: Boolean,
            hasSecret: Boolean,
        ): ProfileValidation {
            val errors = buildMap<Field, Reason> {
                // Blank covers empty and whitespace-only input, so a name of "  " is REQUIRED.
                if (name.isBlank()) this[Field.NAME] = Reason.REQUIRED
                if (host.isBlank()) this[Field.HOST] = Reason.REQUIRED
                if (username.isBlank()) this[Field.USERNAME] = Reason.REQUIRED
                // Bounds are inclusive: 22 passes, while 0 and 65536 fail.
                if (port !in 1..65535) this[Field.PORT] = Reason.OUT_OF_RANGE
                // Uses Profile's inclusive limits 1..10, so the default of 5 passes and 0 or 11
                // fail.
                if (agentLimit !in Profile.MIN_AGENT_LIMIT..Profile.MAX_AGENT_LIMIT) this[Field.AGENT_LIMIT] = Reason.OUT_OF_RANGE
                // This is an expression, so it must cover every AuthMethod, and a new constant
                // will not compile until it is handled here.
                val credentialOk = when (method) {
                    // A key with no stored passphrase still fails, which marks CREDENTIAL as
                    // REQUIRED.
                    AuthMethod.KEY_PASSPHRASE -> hasKeyMaterial && hasSecret
                    AuthMethod.KEY -> hasKeyMaterial
                    AuthMethod.PASSWORD -> hasSecret
                }
                if (!credentialOk) this[Field.CREDENTIAL] = Reason.REQUIRED
            }
            return ProfileValidation(errors)
        }
    }
}
