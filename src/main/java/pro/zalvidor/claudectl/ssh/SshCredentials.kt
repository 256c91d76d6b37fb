package pro.zalvidor.claudectl.ssh

class SshCredentials(
    val privateKeyPem: ByteArray? = null,
    val passphrase: ByteArray? = null,
    private val password: String? = null,
) {
    fun getPassword(): String? = password

    fun wipe() {
        privateKeyPem?.fill(0)
        passphrase?.fill(0)
    }

    override fun toString(): String = "SshCredentials(**)"
}
