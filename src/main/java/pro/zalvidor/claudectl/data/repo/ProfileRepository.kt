package pro.zalvidor.claudectl.data.repo

import java.util.UUID

import javax.crypto.Cipher

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import pro.zalvidor.claudectl.agent.WorkspaceNaming
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.data.db.ProfileDao
import pro.zalvidor.claudectl.data.db.ProfileEntity
import pro.zalvidor.claudectl.data.db.WorkspaceDao
import pro.zalvidor.claudectl.data.db.WorkspaceEntity
import pro.zalvidor.claudectl.data.security.EncryptedSecret
import pro.zalvidor.claudectl.data.security.Secret
import pro.zalvidor.claudectl.data.security.SecretVault
import pro.zalvidor.claudectl.domain.AccessMethod
import pro.zalvidor.claudectl.domain.AuthMethod
import pro.zalvidor.claudectl.domain.HostType
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.domain.Workspace

/**
 * Profile + workspace persistence. Credentials arrive as `CharArray`s, are sealed by the vault into
 * envelopes here, and are opened again through [open].
 *
 * Returns [Profile]/[Workspace] domain values mapped from the stored entities.
 */
class ProfileRepository(
    private val profiles: ProfileDao,
    private val workspaces: WorkspaceDao,
    private val vault: SecretVault,
) {

    // ────────── profiles ──────────

    fun observeProfiles(): Flow<List<Profile>> = profiles.observeAll().map { list -> list.map { it.toDomain() } }

    fun observeProfile(id: String): Flow<Profile?> = profiles.observe(id).map { it?.toDomain() }

    suspend fun profile(id: String): Profile? = profiles.byId(id)?.toDomain()

    suspend fun isEmpty(): Boolean = profiles.count() == 0

    /** Insert or update a profile's non-credential fields, preserving its stored credential envelopes. */
    suspend fun save(profile: Profile): String {
        val existing = profiles.byId(profile.id)
        // The stored entity is passed in so its credential envelopes carry over. It is null on
        // first insert.
        profiles.upsert(profile.toEntity(existing))
        return profile.id
    }

    suspend fun delete(id: String) {
        profiles.deleteById(id)
    }

    // ────────── credentials ──────────

    /**
     * Seal a password and/or a private key for [profileId]. Null inputs **leave the existing stored
     * envelope untouched**. The key's public-metadata fields are optional: non-null overwrites, null keeps.
     * The plaintext char arrays are never retained — only the envelopes persist. Does nothing if the
     * profile does not exist.
     *
     * [ciphers] lets a caller supply a ready cipher per secret; where it (or one of its ciphers) is null,
     * the repository creates one here.
     */
    suspend fun saveCredentials(
        profileId: String,
        secret: CharArray?,
        privateKey: CharArray?,
        keyType: String?,
        keyBits: Int?,
        keyComment: String?,
        authBound: Boolean,
        ciphers: CredentialCiphers? = null,
    ) {
        val entity = profiles.byId(profileId) ?: return
        // The profile lookup above returns before any sealing, so no cipher is built or used for a
        // missing profile. Each secret gets its own cipher; where none is supplied, one is created
        // with the same authBound flag used for the seal.
        val sealedSecret = secret?.let { vault.seal(ciphers?.secretCipher ?: vault.encryptCipher(authBound), it, authBound) }
        val sealedKey = privateKey?.let { vault.seal(ciphers?.keyCipher ?: vault.encryptCipher(authBound), it, authBound) }
        // Each stored field falls back to its old value with `?:`. A skipped seal keeps its iv,
        // ciphertext and authBound together, and key metadata can be changed here but never
        // cleared to null.
        profiles.upsert(
            entity.copy(
                secretIv = sealedSecret?.iv ?: entity.secretIv,
                secretCipher = sealedSecret?.ciphertext ?: entity.secretCipher,
                secretAuthBound = sealedSecret?.authBound ?: entity.secretAuthBound,
                keyIv = sealedKey?.iv ?: entity.keyIv,
                keyCipher = sealedKey?.ciphertext ?: entity.keyCipher,
                keyAuthBound = sealedKey?.authBound ?: entity.keyAuthBound,
                keyType = keyType ?: entity.keyType,
                keyBits = keyBits ?: entity.keyBits,
                keyComment = keyComment ?: entity.keyComment,
            ),
        )
    }

    /** The password envelope for [profileId], or null if the profile or its stored secret is missing. */
    suspend fun secretEnvelope(profileId: String): EncryptedSecret? {
        val e = profiles.byId(profileId) ?: return null
        // The envelope needs both the iv and the ciphertext. If either is missing, the result is
        // null rather than a partial envelope.
        return EncryptedSecret((e.secretIv ?: return null), (e.secretCipher ?: return null), e.secretAuthBound)
    }

    /** The private-key envelope for [profileId], or null if the profile or its stored key is missing. */
    suspend fun keyEnvelope(profileId: String): EncryptedSecret? {
        val e = profiles.byId(profileId) ?: return null
        return EncryptedSecret((e.keyIv ?: return null), (e.keyCipher ?: return null), e.keyAuthBound)
    }

    /**
     * Open an [envelope] to plaintext. For an auth-bound envelope the biometric-authorised [cipher] is
     * required; for the rest, no cipher.
     */
    fun open(envelope: EncryptedSecret, cipher: Cipher? = null): Secret =
        if (envelope.authBound) vault.open(requireNotNull(cipher) { "auth-bound secret needs a biometric-authorised cipher" }, envelope)
        else vault.open(envelope)

    /**
     * This is the cipher that [open] requires for an auth-bound envelope, created from that
     * envelope.
     */
    fun decryptCipher(envelope: EncryptedSecret): Cipher = vault.decryptCipher(envelope)

    // ────────── workspaces ──────────

    fun observeWorkspaces(profileId: String): Flow<List<Workspace>> =
        workspaces.observeFor(profileId).map { list -> list.map { it.toDomain() } }

    suspend fun workspaces(profileId: String): List<Workspace> = workspaces.listFor(profileId).map { it.toDomain() }

    suspend fun workspace(id: String): Workspace? = workspaces.byId(id)?.toDomain()

    /**
     * Add a workspace, deriving its slug + hash. Returns null if [path] is blank after
     * normalisation or already present for the profile.
     */
    suspend fun addWorkspace(
        profileId: String,
        path: String,
        level: AutoApproveLevel,
        model: String,
    ): Workspace? {
        val normalised = WorkspaceNaming.normalisePath(path)
        if (normalised.isBlank()) return null
        // Duplicates are found by exact match on the normalised path. Paths stored through this
        // method are already normalised, so different spellings of the same path collide.
        val existingPaths = workspaces.listFor(profileId).map { it.path }
        if (normalised in existingPaths) return null
        // The hash takes the profile id as well as the path, so the same path under two profiles
        // gets different hashes.
        val workspace = Workspace(
            id = UUID.randomUUID().toString(),
            profileId = profileId,
            name = WorkspaceNaming.slug(normalised),
            path = normalised,
            autoApproveLevel = level,
            model = model,
            hash = WorkspaceNaming.hash(profileId, normalised),
        )
        workspaces.insert(workspace.toEntity())
        return workspace
    }

    suspend fun updateWorkspace(workspace: Workspace) {
        // Slug and hash are stored as given and are not derived again here, even if the path
        // changed.
        // An unknown id changes nothing.
        val existing = workspaces.byId(workspace.id) ?: return
        workspaces.update(workspace.toEntity(existing.createdAt))
    }

    suspend fun deleteWorkspace(id: String) {
        workspaces.deleteById(id)
    }

    /**
     * Ready ciphers for one [saveCredentials] call, one for the secret and one for the key.
     * A null cipher means the repository creates its own for that seal.
     */
    data class CredentialCiphers(val secretCipher: Cipher?, val keyCipher: Cipher?)
}

/**
 * Unknown stored enum names fall back to KEY, SERVER and DIRECT instead of throwing. hasSecret and
 * hasKey only report whether a cipher exists.
 */
internal fun ProfileEntity.toDomain() = Profile(
    id = id,
    name = name,
    host = host,
    port = port,
    username = username,
    authMethod = runCatching { AuthMethod.valueOf(authMethod) }.getOrDefault(AuthMethod.KEY),
    hasSecret = secretCipher != null,
    hasKey = keyCipher != null,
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
 * [createdAt] defaults to now for a new row; an update passes the stored one so the workspace
 * keeps its place in the list.
 */
internal fun Workspace.toEntity(createdAt: Long = System.currentTimeMillis()) = WorkspaceEntity(
    id = id,
    profileId = profileId,
    name = name,
    path = path,
    autoApproveLevel = autoApproveLevel.ordinal,
    model = model,
    hash = hash,
    createdAt = createdAt,
)
