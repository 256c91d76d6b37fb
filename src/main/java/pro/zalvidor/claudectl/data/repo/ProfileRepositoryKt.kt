@file:JvmName("ProfileRepositoryKt")

package pro.zalvidor.claudectl.data.repo

import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.data.db.ProfileEntity
import pro.zalvidor.claudectl.data.db.WorkspaceEntity
import pro.zalvidor.claudectl.domain.AccessMethod
import pro.zalvidor.claudectl.domain.AuthMethod
import pro.zalvidor.claudectl.domain.HostType
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.domain.Workspace

/**
 * Unknown stored enum names fall back to KEY, SERVER and DIRECT instead of throwing. hasSecret and
 * hasPrivateKey only report whether a cipher exists.
 */
internal fun ProfileEntity.toDomain() = Profile(
    id = id,
    name = name,
    host = host,
    port = port,
    username = username,
    authMethod = runCatching { AuthMethod.valueOf(authMethod) }.getOrDefault(AuthMethod.KEY),
    hasSecret = secretCipher != null,
    hasPrivateKey = keyCipher != null,
    keyType = keyType,
    keyBits = keyBits,
    keyComment = keyComment,
    useTmux = useTmux,
    agentLimit = agentLimit,
    defaultAutoApprove = AutoApproveLevel.fromOrdinal(defaultAutoApprove),
    biometricRequired = biometricRequired,
    sortIndex = sortIndex,
    hostType = runCatching { HostType.valueOf(hostType) }.getOrDefault(HostType.SERVER),
    accessMethod = runCatching { AccessMethod.valueOf(accessMethod) }.getOrDefault(AccessMethod.DIRECT),
)

/**
 * Build a [ProfileEntity] for an in-place update. The secret columns are
 * carried over from [existing]; pass null for [existing] when creating a
 * brand new row, in which case the secret cipher fields are null.
 */
internal fun Profile.toEntity(existing: ProfileEntity?): ProfileEntity = ProfileEntity(
    id = id,
    name = name,
    host = host,
    port = port,
    username = username,
    authMethod = authMethod.name,
    secretIv = existing?.secretIv,
    secretCipher = existing?.secretCipher,
    secretAuthBound = existing?.secretAuthBound ?: false,
    keyIv = existing?.keyIv,
    keyCipher = existing?.keyCipher,
    keyAuthBound = existing?.keyAuthBound ?: false,
    // Key metadata: keep what's in the domain object; if null, fall back to
    // whatever the existing row already had.
    keyType = keyType ?: existing?.keyType,
    keyBits = keyBits ?: existing?.keyBits,
    keyComment = keyComment ?: existing?.keyComment,
    useTmux = useTmux,
    agentLimit = agentLimit,
    defaultAutoApprove = defaultAutoApprove.ordinal,
    biometricRequired = biometricRequired,
    createdAt = existing?.createdAt ?: System.currentTimeMillis(),
    sortIndex = sortIndex,
    hostType = hostType.name,
    accessMethod = accessMethod.name,
)

/**
 * The level is stored as an ordinal, so reordering AutoApproveLevel changes the meaning of saved
 * rows.
 */
internal fun WorkspaceEntity.toDomain() = Workspace(
    id = id,
    profileId = profileId,
    name = name,
    path = path,
    autoApproveLevel = AutoApproveLevel.fromOrdinal(autoApproveLevel),
    model = model,
    hash = hash,
)

/**
 * createdAt is the current time on every call and is not carried over from an existing row.
 */
internal fun Workspace.toEntity() = WorkspaceEntity(
    id = id,
    profileId = profileId,
    name = name,
    path = path,
    autoApproveLevel = autoApproveLevel.ordinal,
    model = model,
    hash = hash,
    createdAt = System.currentTimeMillis(),
)
