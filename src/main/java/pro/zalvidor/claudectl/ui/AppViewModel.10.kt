package pro.zalvidor.claudectl.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import pro.zalvidor.claudectl.data.prefs.SettingsRepository
import pro.zalvidor.claudectl.data.security.BiometricGate
import pro.zalvidor.claudectl.di.AppContainer
import pro.zalvidor.claudectl.files.FileKind
import pro.zalvidor.claudectl.files.RemoteFile
import pro.zalvidor.claudectl.screen.ScreenQuality
import pro.zalvidor.claudectl.screen.ScreenSource
import pro.zalvidor.claudectl.screen.ScreenViewer
import pro.zalvidor.claudectl.service.AgentNotifier
import pro.zalvidor.claudectl.ssh.HostProbe
import pro.zalvidor.claudectl.ssh.SftpClient

class AppViewModel(
    private val container: AppContainer,
) : ViewModel() {

    // Per-profile host diagnosis state: whether a probe is running and its verdict, if any.
    data class DiagnosisUi(
        val profileId: String,
        val running: Boolean,
        val verdict: HostProbe.Verdict? = null,
    )

    /** Outcome of a single file upload. */
    sealed interface UploadOutcome {
        data class Done(val fileName: String) : UploadOutcome
        data class Failed(val fileName: String, val error: String) : UploadOutcome
    }

    private val _selectedProfileId = MutableStateFlow<String?>(null)

    /**
     * Remote screen viewer. The UI just forwards here.
     */
    private val screenViewer =
        ScreenViewer(container.screenConfig, container.previewCache, container.displayProber)

    /** Probes the remote display for the selected profile. */
    fun probeDisplay() {
        // Does nothing when no profile is selected or there is no current connection.
        val profileId = _selectedProfileId.value ?: return
        val connection = getCurrentConnection() ?: return
        viewModelScope.launch { screenViewer.probe(profileId, connection) }
    }

    fun openScreen() {
        val profileId = _selectedProfileId.value ?: return
        screenViewer.open(profileId, getCurrentConnection())
    }
    fun startScreen(source: ScreenSource) { screenViewer.start(getCurrentConnection(), source) }
    fun submitScreenPassword(password: CharArray) { screenViewer.submitPassword(getCurrentConnection(), password) }
    fun setScreenQuality(quality: ScreenQuality) { screenViewer.setQuality(quality) }
    /** The input target of the screen UI. */
    val screenInput: ScreenViewer get() = screenViewer
    fun pauseScreen() { screenViewer.pause() }
    fun resumeScreen() { screenViewer.resume(getCurrentConnection()) }
    fun closeScreen() { screenViewer.close() }

    // ---- File viewer ----------------------------------------------------

    private val _viewer = MutableStateFlow(ViewerUiState())
    val viewer: StateFlow<ViewerUiState> = _viewer.asStateFlow()

    fun openViewer(file: RemoteFile, onReady: (FileKind) -> Unit) {
        val localFile = container.previewCache.fileFor(file.path, file.name)
        // The whole viewer state is replaced for each file, so JavaScript is off and leftover text
        // or errors are cleared until the load finishes.
        _viewer.value = ViewerUiState(
            fileName = file.name,
            path = file.path,
            renderMode = true,
            javaScriptEnabled = false,
            loading = true,
        )
        viewModelScope.launch {
            val connection = getCurrentConnection()
            val result = runCatching {
                // When connected, the file is always downloaded again, overwriting any cached
                // copy. Offline, an existing cached copy is shown; with neither, the error message
                // becomes "not connected".
                if (connection != null) {
                    localFile.outputStream().use { out ->
                        SftpClient(connection).download(file.path, out)
                    }
                } else if (!localFile.isFile) {
                    throw IllegalStateException("not connected")
                }
                localFile
            }
            result.onSuccess { local ->
                val text = if (file.kind == FileKind.MARKDOWN) local.readText() else ""
                // Very large texts are shown unrendered.
                _viewer.update {
                    // Only Markdown files are read as text, so other kinds get an empty string and
                    // keep render mode on. A Markdown file of 1,000,001 characters opens
                    // unrendered, while one of exactly 1,000,000 is still rendered.
                    it.copy(localFile = local, text = text, renderMode = text.length <= 1_000_000, loading = false)
                }
                // Keep the preview cache bounded.
                container.previewCache.trim()
                // onReady runs only after a successful load, never on failure.
                onReady(file.kind)
            }.onFailure { e ->
                _viewer.update { it.copy(loading = false, errorMessage = e.message) }
            }
        }
    }

    fun setRenderMode(render: Boolean) {
        _viewer.update { it.copy(renderMode = render) }
    }

    fun setJavaScriptEnabled(enabled: Boolean) {
        _viewer.update { it.copy(javaScriptEnabled = enabled) }
    }

    // Copy the viewer's local file to downloads. Needs the file to already be on
    // this device; reports success/failure to onFinished.
    fun saveViewerToDownloads(onFinished: (Boolean) -> Unit) {
        // The state and file are captured before launching, so opening another file meanwhile does
        // not change what gets saved.
        val state = _viewer.value
        val local = state.localFile
        // Without a local copy, the save fails at once and no coroutine starts.
        if (local == null) {
            onFinished(false)
            return
        }
        viewModelScope.launch {
            // The whole file is read into memory before writing.
            onFinished(container.downloadStore.save(state.fileName) { it.write(local.readBytes()) }.isSuccess)
        }
    }

    // ---- Repositories shared with the UI ----------------------------------

    val settingsRepository: SettingsRepository get() = container.settingsRepository

    // Direct exposure of the notifier and biometric gate.
    val notifier: AgentNotifier get() = container.notifier
    val biometricGate: BiometricGate get() = container.biometricGate

    companion object {
        /**
         * The cast is unchecked: this factory always builds an AppViewModel, whatever class is
         * requested.
         */
        fun factory(container: AppContainer): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    AppViewModel(container) as T
            }
    }
}
