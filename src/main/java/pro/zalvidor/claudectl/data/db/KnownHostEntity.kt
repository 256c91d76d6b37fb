package pro.zalvidor.claudectl.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A pinned SSH host key together with its SHA-256 fingerprint. */
@Entity(tableName = "known_hosts")
data class KnownHostEntity(
    @PrimaryKey
    val id: String,
    val hostPort: String,
    val keyType: String,
    val base64Key: String,
    val fingerprintSha256: String,
    val addedAt: Long,
)
