package pro.zalvidor.claudectl.di

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.agent.AgentManager
import pro.zalvidor.claudectl.core.NetworkMonitor
import pro.zalvidor.claudectl.data.db.ClaudeCtlDatabase
import pro.zalvidor.claudectl.data.prefs.BrowserLocationStore
import pro.zalvidor.claudectl.data.prefs.SettingsRepository
import pro.zalvidor.claudectl.data.repo.JournalRepository
import pro.zalvidor.claudectl.data.repo.KnownHostRepository
import pro.zalvidor.claudectl.data.repo.ProfileRepository
import pro.zalvidor.claudectl.data.repo.RuleRepository
import pro.zalvidor.claudectl.data.security.AndroidKeystoreKeyProvider
import pro.zalvidor.claudectl.data.security.BiometricGate
import pro.zalvidor.claudectl.data.security.SecretVault
import pro.zalvidor.claudectl.domain.AuthMethod
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.files.DownloadStore
import pro.zalvidor.claudectl.files.PreviewCache
import pro.zalvidor.claudectl.files.UploadSource
import pro.zalvidor.claudectl.service.AgentNotifier
import pro.zalvidor.claudectl.ssh.SshConnectionManager
import pro.zalvidor.claudectl.ssh.SshCredentials

/**
 * The hand-rolled dependency container. Every dependency is constructed exactly once, lazily,
 * and named here in one place; the container owns the application-lifetime [scope] outright.
 */
class AppContainer(private val context: Context) {
    /** Application-lifetime scope shared by the dependencies below. */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val database: ClaudeCtlDatabase by lazy { ClaudeCtlDatabase.create(context) }
    val secretVault: SecretVault by lazy { SecretVault(AndroidKeystoreKeyProvider()) }
    val biometricGate: BiometricGate by lazy { BiometricGate(context) }
    val settingsRepository: SettingsRepository by lazy { SettingsRepository(context, scope) }
    val browserLocations: BrowserLocationStore by lazy { BrowserLocationStore(context, scope) }
    val profileRepository: ProfileRepository by lazy {
        // Profile and workspace DAOs share the one database instance, and stored secrets go
        // through secretVault.
        ProfileRepository(database.profiles(), database.workspaces(), secretVault)
    }
    val knownHostRepository: KnownHostRepository by lazy {
        KnownHostRepository(database.knownHosts())
    }
    val ruleRepository: RuleRepository by lazy { RuleRepository(database.rules()) }
    val journalRepository: JournalRepository by lazy { JournalRepository(database.approvalLog()) }
    val networkMonitor: NetworkMonitor by lazy { NetworkMonitor(context) }
    val downloadStore: DownloadStore by lazy { DownloadStore(context) }
    val uploadSource: UploadSource by lazy { UploadSource(context) }
    val previewCache: PreviewCache by lazy { PreviewCache(context) }
    val notifier: AgentNotifier by lazy {
        // Both lambdas read the current settings when called, so a toggle takes effect without
        // rebuilding the notifier.
        AgentNotifier(
            context,
            { kind -> settingsRepository.settings.value.notificationEnabled(kind) },
            { settingsRepository.settings.value.appLockBiometric },
        )
    }

    /**
     * Built on first use. The known hosts are re-read from the database and the credentials are
     * rebuilt on every call, so newly trusted hosts and fresh ciphers apply to the next connect.
     */
    val connectionManager: SshConnectionManager by lazy {
        SshConnectionManager(
            scope = scope,
            knownHostsProvider = { database.knownHosts().all() },
            credentialsProvider = { profile -> credentialsFor(profile) },
        )
    }

    /**
     * Ciphers already authorised for the next connect. Consumed (reset to `null`) by
     * [credentialsFor] on its first call, so no cipher is ever used twice.
     */
    @Volatile
    var pendingAuthorisedCiphers: ProfileRepository.CredentialCiphers? = null

    /**
     * The agent manager — lazy like every other dependency. The gate closures read the settings
     * live (plain StateFlow `.value` reads), so a settings change from any screen lands on this
     * already-constructed manager.
     */
    val agentManager: AgentManager by lazy {
        AgentManager(
            scope = scope,
            connections = connectionManager,
            idleThresholdMillisProvider = { settingsRepository.settings.value.idleThresholdSeconds * 1000L },
            scrollbackLinesProvider = { settingsRepository.settings.value.terminalScrollbackLines },
            historyTruncatedNotice = { max ->
                context.getString(R.string.terminal_history_trimmed, max)
            },
            usageEnabledProvider = { settingsRepository.settings.value.showUsageLimits },
            mainScreenTuiProvider = { settingsRepository.settings.value.scrollableHistory },
            keepHostAwakeProvider = { settingsRepository.settings.value.keepHostAwake },
            sleepInhibitReason = { name ->
                context.getString(R.string.agent_sleep_inhibit_reason, name)
            },
        )
    }

    /**
     * Opens the profile's stored secret and private key, using any ciphers left in
     * [pendingAuthorisedCiphers], and closes both once the credentials are built.
     */
    private suspend fun credentialsFor(profile: Profile): SshCredentials {
        // Read and cleared before the suspending lookups below, so even if one of them throws, no
        // authorised cipher is left behind for a later connect.
        val ciphers = pendingAuthorisedCiphers
        pendingAuthorisedCiphers = null
        val secretEnvelope = profileRepository.secretEnvelope(profile.id)
        val keyEnvelope = profileRepository.keyEnvelope(profile.id)
        // A profile with no stored envelope yields null here. When nothing was pre-authorised, a
        // null cipher is passed to open.
        val secret = secretEnvelope?.let { profileRepository.open(it, ciphers?.secretCipher) }
        val privateKey = keyEnvelope?.let { profileRepository.open(it, ciphers?.keyCipher) }
        return try {
            // privateKey is always the raw key material; secret is the key's passphrase under
            // KEY_PASSPHRASE, and the password under PASSWORD.
            SshCredentials(
                privateKeyPem = privateKey?.asByteArray(),
                passphrase = secret
                    ?.takeIf { profile.authMethod == AuthMethod.KEY_PASSPHRASE }
                    ?.asByteArray(),
                // SshCredentials takes the password as a String.
                password = secret
                    ?.takeIf { profile.authMethod == AuthMethod.PASSWORD }
                    ?.asCharArray()?.concatToString(),
            )
        } finally {
            // Runs even if building SshCredentials throws, so the opened secret and key are always
            // closed before this returns.
            secret?.close()
            privateKey?.close()
        }
    }

    /** Seeds the default rule set for [profileId] in the background. */
    fun seedRulesFor(profileId: String) {
        // Fire-and-forget: this returns before seeding finishes. The SupervisorJob keeps a failed
        // seed from cancelling other work in scope.
        scope.launch {
            ruleRepository.seedDefaults(profileId)
        }
    }
}
