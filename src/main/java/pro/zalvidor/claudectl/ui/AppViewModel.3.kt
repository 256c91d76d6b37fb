package pro.zalvidor.claudectl.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.di.AppContainer
import pro.zalvidor.claudectl.domain.KnownHost
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.service.SshForegroundService
import pro.zalvidor.claudectl.ssh.HostKeyDecision
import pro.zalvidor.claudectl.ssh.HostKeyException
import pro.zalvidor.claudectl.ssh.HostProbe

class AppViewModel(
    val container: AppContainer,
) : ViewModel() {

    private val selectedProfileId: StateFlow<String?>

    private val _diagnosis = MutableStateFlow<DiagnosisUi?>(null)
    val diagnosis: StateFlow<DiagnosisUi?> = _diagnosis.asStateFlow()

    // --- connecting ----------------------------------------------------------

    fun connect(context: Context, profile: Profile) {
        viewModelScope.launch {
            val result = runCatching {
                container.connectionManager.connect(
                    profile, settings.value.keepaliveForegroundSeconds,
                )
            }
            // The foreground service starts only after a successful connect, never for a failed
            // attempt.
            result.onSuccess {
                SshForegroundService.start(context)
            }
            result.onFailure { ex ->
                if (ex is HostKeyException) {
                    // Only Unknown and Changed keys need user action; a Trusted decision shows no
                    // dialog.
                    when (val d = ex.decision) {
                        is HostKeyDecision.Unknown -> showDialog(
                            AppDialog.HostKeyUnknown(
                                profile = profile,
                                hostPort = ex.hostPort,
                                keyType = ex.keyType,
                                base64Key = ex.base64Key,
                                fingerprint = d.fingerprint,
                            ),
                        )
                        is HostKeyDecision.Changed -> showDialog(
                            AppDialog.HostKeyChanged(ex.hostPort, d.stored, d.presented),
                        )
                        HostKeyDecision.Trusted -> Unit
                    }
                } else {
                    AppLog.e("ssh", ex) { "connect to ${profile.target} failed" }
                    // A failing probe becomes null, so the diagnosis dialog still shows the
                    // original error.
                    val diag = runCatching {
                        HostProbe.probe(profile.host, profile.port)
                    }.getOrNull()
                    AppLog.w("ssh") { "probe of ${profile.hostPort}: $diag" }
                    showDialog(
                        AppDialog.ConnectionDiagnosis(
                            profile = profile,
                            rootError = ex.message ?: ex.javaClass.simpleName,
                            diag = diag,
                        ),
                    )
                }
            }
        }
    }

    /** Probes the profile's host and publishes the verdict through [diagnosis]. */
    fun diagnose(profile: Profile) {
        // running = true is set before the launch so the UI shows progress at once; the launch
        // then replaces it with the result.
        _diagnosis.value = DiagnosisUi(profile.id, running = true)
        viewModelScope.launch {
            val diag = runCatching { HostProbe.probe(profile.host, profile.port) }.getOrNull()
            AppLog.d("ssh") { "probe of ${profile.hostPort}: $diag" }
            _diagnosis.value = DiagnosisUi(profile.id, running = false, diag = diag)
        }
    }

    fun clearDiagnosis() { _diagnosis.value = null }

    fun trustHostKey(context: Context, dialog: AppDialog.HostKeyUnknown) {
        viewModelScope.launch {
            // The key is stored before connect runs again, so the retry's host-key check can pass
            // instead of raising the same dialog.
            container.knownHostRepository.accept(dialog.hostPort, dialog.keyType, dialog.base64Key)
            // Dismissing before connect keeps any dialog raised by the retry from being closed.
            dismissDialog()
            connect(context, dialog.profile) // retry now that the key is trusted
        }
    }

    /**
     * The default is read at call time, so it follows the current selection.
     */
    fun disconnect(context: Context, profileId: String? = selectedProfileId.value) {
        // With no profile given and none selected, nothing happens.
        profileId ?: return
        viewModelScope.launch {
            container.agentManager.release(profileId)
            container.connectionManager.disconnect(profileId)
            // The service stops only once no connection is usable.
            if (!connectionStatus.value.anyUsable) {
                SshForegroundService.stop(context)
            }
        }
    }

    fun forgetHostKey(host: KnownHost) {
        viewModelScope.launch { container.knownHostRepository.remove(host.id) }
    }

    companion object {
        fun factory(container: AppContainer): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // Any requested class gets an AppViewModel.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    AppViewModel(container) as T
            }
    }
}
