/*
 * Defines the Room row for a saved connection profile: connection details, encrypted auth
 * material, key metadata and display settings. Both auth-bound flags default to 0 at the column
 * level, and hostType and accessMethod default to SERVER and DIRECT in both Kotlin and the schema.
 * Equality is written by hand so the ByteArray fields compare by content. hashCode uses only id,
 * and toString shows only the id, username, host and port.
 */
package pro.zalvidor.claudectl.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A saved connection profile. The auth secret and the private key are kept
 * only as ciphertext with their IVs; `secretIv` / `secretCipher` /
 * `keyIv` / `keyCipher` may be null.
 */
@Entity(tableName = "profiles")
data class ProfileEntity(
    @PrimaryKey
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val username: String,
    val authMethod: String,
    val secretIv: ByteArray?,
    val secretCipher: ByteArray?,
    @ColumnInfo(name = "secret_auth_bound", defaultValue = "0")
    val secretAuthBound: Boolean,
    val keyIv: ByteArray?,
    val keyCipher: ByteArray?,
    @ColumnInfo(name = "key_auth_bound", defaultValue = "0")
    val keyAuthBound: Boolean,
    val keyType: String?,
    val keyBits: Int?,
    val keyComment: String?,
    val useTmux: Boolean,
    val agentLimit: Int,
    val defaultAutoApprove: Int,
    val biometricRequired: Boolean,
    val createdAt: Long,
    val sortIndex: Int,
    @ColumnInfo(defaultValue = "SERVER")
    val hostType: String = "SERVER",
    @ColumnInfo(defaultValue = "DIRECT")
    val accessMethod: String = "DIRECT",
) {
    // Byte arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProfileEntity) return false
        // Every column takes part, so two profiles with the same id but one changed field are
        // unequal. Nullable contentEquals treats two nulls as equal and null against an array as
        // unequal, so a profile with no key stays equal to its copy.
        return id == other.id &&
            name == other.name &&
            host == other.host &&
            port == other.port &&
            username == other.username &&
            authMethod == other.authMethod &&
            secretIv.contentEquals(other.secretIv) &&
            secretCipher.contentEquals(other.secretCipher) &&
            secretAuthBound == other.secretAuthBound &&
            keyIv.contentEquals(other.keyIv) &&
            keyCipher.contentEquals(other.keyCipher) &&
            keyAuthBound == other.keyAuthBound &&
            keyType == other.keyType &&
            keyBits == other.keyBits &&
            keyComment == other.keyComment &&
            useTmux == other.useTmux &&
            agentLimit == other.agentLimit &&
            defaultAutoApprove == other.defaultAutoApprove &&
            biometricRequired == other.biometricRequired &&
            createdAt == other.createdAt &&
            sortIndex == other.sortIndex &&
            hostType == other.hostType &&
            accessMethod == other.accessMethod
    }

    /**
     * Hashing id alone keeps the contract, because equal profiles always share an id. Profiles
     * that differ only in other fields collide, which is allowed.
     */
    override fun hashCode(): Int = id.hashCode()

    // Leaves the encrypted material out of logs.
    override fun toString(): String = "ProfileEntity($id, $username@$host:$port)"
}
