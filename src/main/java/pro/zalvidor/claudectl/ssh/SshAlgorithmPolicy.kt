/*
 * Keeps ordered allow-lists of SSH algorithms and turns them into the Properties that
 * sessionConfig returns, with each list joined by commas. isWeak judges any algorithm name on its
 * own, without checking those lists. It lowercases the name, then tests exact names, a prefix, a
 * suffix and substring fragments. The accepted public-key list is the same list object as the
 * host-key list.
 */
package pro.zalvidor.claudectl.ssh

import java.util.Properties

object SshAlgorithmPolicy {

    /**
     * Order is the client's preference order once joined into the config value.
     */
    val hostKeyAlgorithms: List<String> = listOf(
        "ssh-ed25519",
        "ecdsa-sha2-nistp256",
        "ecdsa-sha2-nistp384",
        "ecdsa-sha2-nistp521",
        "rsa-sha2-512",
        "rsa-sha2-256",
    )

    val keyExchange: List<String> = listOf(
        "curve25519-sha256",
        "curve25519-sha256@libssh.org",
        "ecdh-sha2-nistp256",
        "ecdh-sha2-nistp384",
        "ecdh-sha2-nistp521",
        "diffie-hellman-group16-sha512",
        "diffie-hellman-group14-sha256",
    )

    val ciphers: List<String> = listOf(
        "chacha20-poly1305@openssh.com",
        "aes256-gcm@openssh.com",
        "aes128-gcm@openssh.com",
        "aes256-ctr",
        "aes192-ctr",
        "aes128-ctr",
    )

    val macs: List<String> = listOf(
        "hmac-sha2-512-etm@openssh.com",
        "hmac-sha2-256-etm@openssh.com",
        "hmac-sha2-512",
        "hmac-sha2-256",
    )

    val publicKeyAcceptedAlgorithms: List<String> = hostKeyAlgorithms

    val forbiddenFragments: List<String> = listOf(
        "-cbc",
        "hmac-sha1",
        "hmac-md5",
        "arcfour",
        "3des",
        "blowfish",
    )

    fun isWeak(algorithm: String): Boolean {
        // Lowercasing makes every test case-insensitive, so "HMAC-SHA1" matches the "hmac-sha1"
        // fragment.
        val token = algorithm.lowercase()
        if (token == "ssh-rsa" || token == "ssh-dss") return true
        if (token.startsWith("diffie-hellman-group1-")) return true
        // "diffie-hellman-group14-sha1" is caught here, while "hmac-sha1-96" is caught only by the
        // fragment test below.
        if (token.endsWith("-sha1")) return true
        return forbiddenFragments.any { it in token }
    }

    /**
     * Cipher and MAC lists are set for both directions, and compression is turned off in each.
     */
    fun sessionConfig(): Properties = Properties().apply {
        put("StrictHostKeyChecking", "ask")
        put("HashKnownHosts", "no")
        put("server_host_key", hostKeyAlgorithms.joinToString(","))
        put("PubkeyAcceptedAlgorithms", publicKeyAcceptedAlgorithms.joinToString(","))
        put("kex", keyExchange.joinToString(","))
        put("cipher.s2c", ciphers.joinToString(","))
        put("cipher.c2s", ciphers.joinToString(","))
        put("mac.s2c", macs.joinToString(","))
        put("mac.c2s", macs.joinToString(","))
        put("compression.s2c", "none")
        put("compression.c2s", "none")
        put("PreferredAuthentications", "publickey,password")
    }
}
