@file:JvmName("KnownHostRepositoryKt")

package pro.zalvidor.claudectl.data.repo

import pro.zalvidor.claudectl.data.db.KnownHostEntity
import pro.zalvidor.claudectl.domain.KnownHost

/**
 * The raw key is not carried over. The domain model sees only its fingerprint.
 */
internal fun KnownHostEntity.toDomain() = KnownHost(
    id = id,
    hostPort = hostPort,
    keyType = keyType,
    fingerprintSha256 = fingerprintSha256,
    addedAt = addedAt,
)
