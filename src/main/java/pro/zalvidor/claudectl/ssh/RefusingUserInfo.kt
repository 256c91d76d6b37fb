package pro.zalvidor.claudectl.ssh

import com.jcraft.jsch.UserInfo

/**
 * Answers JSch's prompts with the stored [password] and [passphrase], and says no to every
 * yes/no question: an unknown or changed host key is refused here and reported through the
 * host-key repository's decision instead.
 */
class RefusingUserInfo(
    private val password: String?,
    private val passphrase: String?,
) : UserInfo {
    override fun getPassword(): String? = password

    override fun getPassphrase(): String? = passphrase

    override fun promptPassword(message: String?): Boolean = password != null

    override fun promptPassphrase(message: String?): Boolean = passphrase != null

    override fun promptYesNo(message: String?): Boolean = false

    override fun showMessage(message: String?) = Unit
}
