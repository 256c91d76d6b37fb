package pro.zalvidor.claudectl.screen

import android.graphics.Bitmap
import android.os.SystemClock
import java.io.FilterInputStream
import java.io.InputStream
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.ssh.SshConnection

/**
 * Owns the RFB session for the active screen tab. State only; composables
 * never touch sockets.
 *
 * Framebuffer pixels are committed to the bitmap synchronously from the
 * decode callback.
 */
class ScreenViewer(private val scope: CoroutineScope) {
    private val bytes = AtomicLong()
    private val frames = AtomicLong()

    private val _state = MutableStateFlow(ScreenUiState())
    val state: StateFlow<ScreenUiState> = _state.asStateFlow()

    /** Probe results per profile, kept across sessions. */
    private val _displays = MutableStateFlow<Map<String, DisplayInfo>>(emptyMap())
    val displays: StateFlow<Map<String, DisplayInfo>> = _displays.asStateFlow()

    /** Cursor shape from the server, as a renderable bitmap. */
    @Volatile var cursor: Bitmap? = null
        private set
    @Volatile var cursorHotspot: Pair<Int, Int> = 0 to 0
        private set

    @Volatile var bitmap: Bitmap? = null
        private set

    private var client: RfbClient? = null
    private var tunnel: SshConnection.Tunnel? = null
    private var session: Job? = null
    private var statsJob: Job? = null

    /** VNC password entered by the user; wiped on close, on auth failure or when the source changes. */
    private var password: CharArray? = null

    // --- Probe ---

    suspend fun probe(profileId: String, connection: SshConnection): DisplayInfo {
        // Only touch the UI state if the user is still on this profile.
        _state.update { if (it.profileId == profileId) it.copy(probing = true) else it }
        // A failed probe yields an empty DisplayInfo, which is still cached and clears probing.
        val info = runCatching {
            connection.exec(DisplayProbe.COMMAND)
        }
            .map { DisplayProbe.parse(it.stdout) }
            .getOrDefault(DisplayInfo())
        AppLog.d("screen") {
            "probe: gui=${info.hasGui} sessions=${info.sessions.map { it.type }} " +
                "vnc=${info.vncPorts} tools=${info.tools}"
        }
        // The cache is updated regardless of which profile is shown.
        _displays.update { it + (profileId to info) }
        _state.update { if (it.profileId == profileId) it.copy(probing = false, info = info) else it }
        return info
    }

    fun forget(profileId: String) = _displays.update { it - profileId }

    // --- Lifecycle ---

    /** Prepare for a profile, probe it and open its first source, if any,
     *  unless something else has started meanwhile. */
    fun open(profileId: String, connection: SshConnection?) {
        stopStream()
        wipePassword()
        // Cached probe results are shown at once while a fresh probe runs.
        _state.value = ScreenUiState(profileId = profileId, info = _displays.value[profileId])
        if (connection == null) {
            fail(ScreenError.NOT_CONNECTED)
            return
        }
        scope.launch {
            val info = probe(profileId, connection)
            // No sources means the tab stays idle.
            val single = info.sources.firstOrNull() ?: return@launch
            // Not once the tab has closed (its state is back to defaults) or moved to another profile.
            if (_state.value.profileId == profileId && _state.value.phase == ScreenPhase.IDLE) start(connection, single)
        }
    }

    fun start(connection: SshConnection?, source: ScreenSource) {
        stopStream()
        // The password belongs to the mechanism that asked for it.
        if (source != _state.value.source) wipePassword()
        _state.update { it.copy(source = source, phase = ScreenPhase.STARTING, error = null, errorDetail = null) }
        if (connection == null) {
            fail(ScreenError.NOT_CONNECTED)
            return
        }
        session = scope.launch(Dispatchers.IO) { run(connection, source) }
    }

    fun submitPassword(connection: SshConnection?, value: CharArray) {
        // The array is kept as is and later zero-filled, so the caller hands over ownership of it.
        wipePassword()
        password = value
        // Restarts the current source; the same source keeps the new password.
        _state.value.source?.let { start(connection, it) }
    }

    fun setQuality(quality: ScreenQuality) {
        _state.update { it.copy(quality = quality) }
        client?.changeQuality(quality) // mid-execution change, no restart
    }

    fun setViewOnly(viewOnly: Boolean) {
        if (viewOnly) releaseButtons() // hand-off must not leave a button down
        client?.viewOnly = viewOnly
        _state.update { it.copy(viewOnly = viewOnly) }
    }

    // --- Input (touchpad frame of reference: local pointer position) ---

    // Every pointer and key event is queued on this one thread, in call order;
    // they write the tunnel's output stream, so nothing may write it any other way.
    private val inputDispatcher = Dispatchers.IO.limitedParallelism(1)

    private var buttons = 0

    /** Monotonic time of the last local pointer command. The server's echoes
     *  describe where it saw the pointer one round-trip ago, so server pointer
     *  updates are only believed once this much quiet passed. */
    @Volatile private var lastLocalPointerAt = 0L

    fun movePointer(dx: Float, dy: Float) {
        val s = _state.value
        // Width 0 means no framebuffer yet; it also keeps coerceIn from getting an upper bound of
        // -1, which would throw.
        if (s.viewOnly || s.width == 0) return
        // Clamped to the last pixel: on a 1920-wide screen x stays within 0..1919.
        val px = (s.pointerX + dx).coerceIn(0f, (s.width - 1).toFloat())
        val py = (s.pointerY + dy).coerceIn(0f, (s.height - 1).toFloat())
        _state.update { it.copy(pointerX = px, pointerY = py) }
        sendPointer()
    }

    /** Click at the local pointer: press+release in one event pair. */
    fun click(button: Int) {
        press(button)
        release(button)
    }

    /** Hold start / drag selection: button goes down and stays until release. */
    fun press(button: Int) {
        buttons = buttons or button
        sendPointer()
    }

    fun release(button: Int) {
        buttons = buttons and button.inv()
        sendPointer()
    }

    /** Each detent is a press+release of the wheel button, like the wire does. */
    fun scroll(steps: Int) {
        // In the RFB button mask, 8 is wheel-up and 16 is wheel-down; zero steps sends nothing.
        val button = if (steps > 0) RfbClient.WHEEL_DOWN else RfbClient.WHEEL_UP
        // Capped at ten clicks, each a press and a release event.
        repeat(abs(steps).coerceAtMost(MAX_SCROLL_STEPS)) { click(button) }
    }

    fun toggleModifier(keysym: Int) = _state.update {
        it.copy(modifiers = if (keysym in it.modifiers) it.modifiers - keysym else it.modifiers + keysym)
    }

    /** Sends a key, applying the staged modifiers around it and unstaging. */
    fun key(keysym: Int) {
        // Modifiers are one-shot: snapshot them, then unstage even if no client is there to send
        // to.
        val mods = _state.value.modifiers.toList()
        if (mods.isNotEmpty()) _state.update { it.copy(modifiers = emptySet()) }
        val r = client ?: return
        scope.launch(inputDispatcher) {
            // Write failures are dropped here.
            runCatching {
                mods.forEach { r.sendKey(it, true) }
                r.sendKey(keysym, true)
                r.sendKey(keysym, false)
                // Modifiers are released in reverse order of pressing.
                mods.asReversed().forEach { r.sendKey(it, false) }
            }
        }
    }

    /** Types text as a sequence of keys. */
    fun type(text: String) = Keysyms.forText(text).forEach { key(it) }

    private fun sendPointer() {
        // A command being sent means the server's next word about the pointer
        // is still in flight.
        lastLocalPointerAt = SystemClock.uptimeMillis()
        // Position and mask are captured now, so each queued event carries the state at call time,
        // not at send time.
        val s = _state.value
        val r = client ?: return
        val x = s.pointerX.toInt()
        val y = s.pointerY.toInt()
        val mask = buttons
        scope.launch(inputDispatcher) {
            runCatching { r.sendPointerEvent(x, y, mask) }
        }
    }

    /** The user asked to hand the machine back (or the pointer was lost):
     *  the server must not keep a button down from a gesture into nowhere. */
    private fun releaseButtons() {
        if (buttons == 0) return
        buttons = 0
        sendPointer()
    }

    // --- Background policy: pause the stream, not the session ---

    fun pause() {
        // Only a live or starting stream can pause; the source is kept so resume can restart it.
        if (_state.value.phase != ScreenPhase.STREAMING && _state.value.phase != ScreenPhase.STARTING) return
        stopStream()
        _state.update { it.copy(phase = ScreenPhase.PAUSED) }
    }

    fun resume(connection: SshConnection?) {
        if (_state.value.phase != ScreenPhase.PAUSED) return
        _state.value.source?.let { start(connection, it) }
    }

    fun close() {
        stopStream()
        wipePassword()
        bitmap = null
        cursor = null
        // Bitmap and cursor are dropped and state returns to defaults; cached probe results
        // survive.
        _state.value = ScreenUiState()
    }

    // --- Session ---

    private suspend fun run(connection: SshConnection, source: ScreenSource) {
        var adHocPassword: CharArray? = null
        var opened: SshConnection.Tunnel? = null
        try {
            val (host, port, attempts) = when (source) {
                is ScreenSource.AdHocX11 -> {
                    // This free port becomes launchAdHoc's port argument; without a probe an empty
                    // DisplayInfo picks it.
                    val adHocPort = _state.value.info?.freePort() ?: DisplayInfo().freePort()
                    val pw = AdHocVnc.newPassword().also { adHocPassword = it }
                    launchAdHoc(connection, source.display, adHocPort, pw)
                    // Up to five tries with four 400 ms pauses between, giving a freshly launched
                    // server time to start listening.
                    Triple(LOOPBACK, adHocPort, 5)
                }
                is ScreenSource.Running -> Triple(source.host, source.port, 1)
            }

            opened = openWithRetry(connection, host, port, attempts)
            tunnel = opened
            // Counting sits under RfbClient, so bytesPerSecond reflects raw tunnel bytes.
            val client = RfbClient(CountingInputStream(opened.input, bytes), opened.output)
            // View-only is set before the client is published.
            client.viewOnly = _state.value.viewOnly
            // Each call hands out a fresh copy, preferring the ad-hoc password, so whatever the
            // handshake does with it leaves the stored array intact.
            client.handshake({ adHocPassword?.copyOf() ?: password?.copyOf() }, _state.value.quality)
            // Published only after the handshake, so no input event interleaves with its bytes.
            this.client = client
            // Wiped as soon as the handshake is done; the finally block covers failure paths.
            adHocPassword?.fill('\u0000')

            AppLog.d("screen") { "streaming ${client.framebuffer.width}x${client.framebuffer.height} from $source" }
            _state.update {
                it.copy(
                    phase = ScreenPhase.STREAMING,
                    width = client.framebuffer.width,
                    height = client.framebuffer.height,
                    desktopName = client.desktopName,
                    // The pointer is centred only on first connect or a
                    // resolution change.
                    pointerX = if (it.width != client.framebuffer.width || it.height != client.framebuffer.height) {
                        client.framebuffer.width / 2f
                    } else it.pointerX,
                    pointerY = if (it.width != client.framebuffer.width || it.height != client.framebuffer.height) {
                        client.framebuffer.height / 2f
                    } else it.pointerY,
                )
            }
            startStats()
            client.run(::onFrame, ::onCursor, ::onPointerMoved)
        } catch (e: RfbException) {
            if (!coroutineContext.isActive) return // closed by us, not a failure
            AppLog.w("screen") { "rfb: ${e.reason} ${e.detail ?: ""}" }
            when (e.reason) {
                RfbException.Reason.PASSWORD_REQUIRED -> needPassword(null)
                RfbException.Reason.AUTH_FAILED -> {
                    wipePassword()
                    needPassword(ScreenError.WRONG_PASSWORD)
                }
                RfbException.Reason.UNSUPPORTED_SECURITY ->
                    fail(ScreenError.UNSUPPORTED_SECURITY, e.detail)
                RfbException.Reason.REFUSED -> fail(ScreenError.REFUSED, e.detail)
                RfbException.Reason.PROTOCOL -> fail(ScreenError.PROTOCOL, e.detail)
                RfbException.Reason.CLOSED -> fail(ScreenError.LOST)
            }
        } catch (e: AdHocLaunchException) {
            // A cancelled run is closed by us, not failed.
            if (!coroutineContext.isActive) return
            AppLog.w("screen") { "x11vnc did not start: exit ${e.exitCode}" }
            fail(ScreenError.LAUNCH_FAILED, e.output)
        } catch (e: Exception) {
            if (!coroutineContext.isActive) return
            AppLog.w("screen") { "screen: ${e.javaClass.simpleName}: ${e.message}" }
            fail(ScreenError.LOST, e.message)
        } finally {
            adHocPassword?.fill('\u0000')
            opened?.let {
                // Only clear the shared field if it still holds this run's tunnel; a newer session
                // may already have stored its own.
                if (tunnel === it) tunnel = null
                runCatching { it.close() }
            }
        }
    }

    /** Starts x11vnc, handing it the password on stdin, then wipes that copy. */
    private suspend fun launchAdHoc(
        connection: SshConnection,
        display: Int,
        port: Int,
        password: CharArray,
    ) {
        // The password travels over stdin, never on the command line.
        val stdin = ByteArray(password.size + 1) {
            // Each char contributes only its low 8 bits; the trailing newline ends the line read
            // from stdin.
            if (it < password.size) password[it].code.toByte() else '\n'.code.toByte()
        }
        try {
            val result = connection.exec(AdHocVnc.command(display, port), LAUNCH_TIMEOUT_MS, stdin)
            if (!result.isSuccess) {
                // Keeps at most the last 400 characters of combined output.
                throw AdHocLaunchException(result.exitCode, (result.stdout + result.stderr).trim().takeLast(MAX_DETAIL))
            }
        } finally {
            // Zeroed whether exec succeeds, fails or throws.
            stdin.fill(0)
        }
    }

    /** Opens a tunnel, trying up to [attempts] times with a short pause between. */
    private suspend fun openWithRetry(
        connection: SshConnection,
        host: String,
        port: Int,
        attempts: Int,
    ): SshConnection.Tunnel {
        var last: Exception? = null
        repeat(attempts) { i ->
            try {
                // Returns from openWithRetry itself, ending the loop on the first success.
                return connection.openTunnel(host, port)
            } catch (e: Exception) {
                last = e
                // No pause after the last attempt.
                if (i < attempts - 1) delay(RETRY_DELAY_MS)
            }
        }
        // With zero attempts there is no exception to rethrow.
        throw last ?: IllegalStateException("tunnel")
    }

    // --- Framebuffer commit + stats ---

    private fun onFrame(fb: Framebuffer, rect: DirtyRect?) {
        var bmp = bitmap
        val resized = bmp == null || bmp.width != fb.width || bmp.height != fb.height
        if (resized) {
            // Bitmap.createBitmap rejects a zero dimension, so an empty framebuffer still gets a
            // 1x1 bitmap.
            bmp = Bitmap.createBitmap(fb.width.coerceAtLeast(1), fb.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        }
        // First frames are full anyway, so resize → full commit.
        val r = if (resized) DirtyRect(0, 0, fb.width, fb.height) else rect
        if (r != null && r.w > 0 && r.h > 0) {
            // Row-major source offset and stride fb.width: a rect at x=10, y=2 in a 1920-wide
            // buffer starts reading at 2*1920+10 = 3850.
            bmp!!.setPixels(fb.pixels, r.y * fb.width + r.x, fb.width, r.x, r.y, r.w, r.h)
        }
        // Published only after pixels are written, so a new bitmap never appears unfilled.
        bitmap = bmp
        frames.incrementAndGet()
        _state.update { it.copy(width = fb.width, height = fb.height, frame = it.frame + 1) }
    }

    private fun onCursor(shape: CursorShape?) {
        cursor = shape?.let {
            // A null shape clears the cursor and resets the hotspot to 0,0.
            Bitmap.createBitmap(it.argb, it.width, it.height, Bitmap.Config.ARGB_8888)
        }
        cursorHotspot = (shape?.hotX ?: 0) to (shape?.hotY ?: 0)
        _state.update { it.copy(frame = it.frame + 1, hasCursorShape = shape != null) }
    }

    /** The server's word about where the pointer is; believed only while no
     *  button is held and local input has been quiet for a while. */
    private fun onPointerMoved(x: Int, y: Int) {
        // Server echoes lag by a round-trip; applying them during a drag or right after a local
        // move would yank the pointer back.
        if (buttons != 0 || SystemClock.uptimeMillis() - lastLocalPointerAt < ECHO_WINDOW_MS) return
        _state.update { it.copy(frame = it.frame + 1, pointerX = x.toFloat(), pointerY = y.toFloat()) }
    }

    private fun startStats() {
        statsJob?.cancel()
        bytes.set(0)
        frames.set(0)
        statsJob = scope.launch {
            while (isActive) {
                delay(STATS_INTERVAL_MS)
                // getAndSet resets each counter in one step; counts arriving during the update
                // fall into the next window.
                val b = bytes.getAndSet(0)
                val f = frames.getAndSet(0)
                _state.update {
                    // Per-second rates: 45 frames over a 1000 ms window give 45 fps.
                    it.copy(fps = (f * 1000 / STATS_INTERVAL_MS).toInt(), bytesPerSecond = b * 1000 / STATS_INTERVAL_MS)
                }
            }
        }
    }

    // --- Helpers ---

    private fun needPassword(error: ScreenError?) {
        // Stats stop but the last fps and rate stay in state.
        statsJob?.cancel()
        _state.update { it.copy(phase = ScreenPhase.NEEDS_PASSWORD, error = error, errorDetail = null) }
    }

    private fun fail(error: ScreenError, detail: String? = null) {
        statsJob?.cancel()
        _state.update {
            // Rates are zeroed so a failed session doesn't show stale throughput.
            it.copy(phase = ScreenPhase.FAILED, error = error, errorDetail = detail, fps = 0, bytesPerSecond = 0)
        }
    }

    private fun stopStream() {
        // Never hand the machine back with a button still down: a drag or a
        // hold left pending on the server is worse than the pause itself.
        releaseButtons()
        buttons = 0
        // Buttons are released while client is still set, so sendPointer captures it; nulling
        // client first would drop that release.
        session?.cancel()
        session = null
        statsJob?.cancel()
        statsJob = null
        client = null
        closeTunnel()
    }

    /** Closes the current tunnel, if any, on the IO dispatcher. */
    private fun closeTunnel() {
        val t = tunnel ?: return
        tunnel = null
        // Closing happens off the calling thread; errors are ignored.
        scope.launch(Dispatchers.IO) { runCatching { t.close() } }
    }

    private fun wipePassword() {
        password?.fill('\u0000')
        password = null
    }

    /** Failure of the ad-hoc x11vnc launch, with its exit code and output tail. */
    private class AdHocLaunchException(val exitCode: Int, val output: String) : Exception()

    /** Bytes pulled off the tunnel, counted at the bottom of the whole stack. */
    private class CountingInputStream(input: InputStream, private val counter: AtomicLong) :
        FilterInputStream(input) {
        /**
         * End of stream (-1) is not counted.
         */
        override fun read(): Int = super.read().also { if (it >= 0) counter.incrementAndGet() }
        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also { if (it > 0) counter.addAndGet(it.toLong()) }
    }

    companion object {
        private const val LOOPBACK = "127.0.0.1"
        private const val LAUNCH_TIMEOUT_MS = 20_000
        private const val STATS_INTERVAL_MS = 1_000L
        private const val MAX_SCROLL_STEPS = 10
        private const val MAX_DETAIL = 400

        private const val RETRY_DELAY_MS = 400L

        /** Server-pointer echoes are ignored while local input is this recent. */
        private const val ECHO_WINDOW_MS = 500L
    }
}
