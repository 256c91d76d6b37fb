package pro.zalvidor.claudectl.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pro.zalvidor.claudectl.domain.ProfileValidation.Field
import pro.zalvidor.claudectl.domain.ProfileValidation.Reason

class ProfileValidationTest {

    @Test
    fun reportsEveryFailingFieldAtOnce() {
        val errors = ProfileValidation.of(" ", "", 0, "", 11, AuthMethod.KEY_PASSPHRASE, hasKeyMaterial = true, hasSecret = false).errors
        assertEquals(
            mapOf(
                Field.NAME to Reason.REQUIRED, Field.HOST to Reason.REQUIRED, Field.USERNAME to Reason.REQUIRED,
                Field.PORT to Reason.OUT_OF_RANGE, Field.AGENT_LIMIT to Reason.OUT_OF_RANGE, Field.CREDENTIAL to Reason.REQUIRED,
            ),
            errors,
        )
    }

    @Test
    fun credentialNeedsWhatTheAuthMethodUses() {
        fun credentialOk(method: AuthMethod, key: Boolean, secret: Boolean) =
            ProfileValidation.of("n", "h", 65535, "u", 10, method, key, secret).isValid
        assertTrue(credentialOk(AuthMethod.PASSWORD, key = false, secret = true))
        assertTrue(credentialOk(AuthMethod.KEY, key = true, secret = false))
        assertTrue(credentialOk(AuthMethod.KEY_PASSPHRASE, key = true, secret = true))
        assertEquals(
            listOf(false, false, false),
            listOf(
                credentialOk(AuthMethod.PASSWORD, key = true, secret = false),
                credentialOk(AuthMethod.KEY, key = false, secret = true),
                credentialOk(AuthMethod.KEY_PASSPHRASE, key = false, secret = true),
            ),
        )
    }
}
