/*
 * Holds SSH login secrets; wipe() zeroes both byte arrays in place, and toString() prints no
 * value.
 */
package pro.zalvidor.claudectl.ssh

class SshCredentials(
    val privateKeyPem: ByteArray? = null,
    val passphrase: ByteArray? = null,
    val password: String? = null,
) {
    fun wipe() {
        privateKeyPem?.fill(0)
        passphrase?.fill(0)
    }

    override fun toString(): String = "SshCredentials(**)"
}
