package pro.zalvidor.claudectl.ui.screens.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Mouse
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.files.ByteFormat
import pro.zalvidor.claudectl.screen.Keysyms
import pro.zalvidor.claudectl.screen.RfbClient
import pro.zalvidor.claudectl.screen.ScreenError
import pro.zalvidor.claudectl.screen.ScreenHint
import pro.zalvidor.claudectl.screen.ScreenPhase
import pro.zalvidor.claudectl.screen.ScreenQuality
import pro.zalvidor.claudectl.screen.ScreenSetup
import pro.zalvidor.claudectl.screen.ScreenSource
import pro.zalvidor.claudectl.screen.ScreenUiState
import pro.zalvidor.claudectl.screen.ScreenViewer
import pro.zalvidor.claudectl.screen.Trackpad
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.common.Mono
import pro.zalvidor.claudectl.ui.common.NocturneCard
import pro.zalvidor.claudectl.ui.common.Tag
import pro.zalvidor.claudectl.ui.theme.extendedColors

/**
 * The selected server's desktop over VNC: probes it on entry, offers its sources, shows the
 * picture driven as a trackpad, pauses in the background and closes when left.
 */
@Composable
fun DesktopScreen(viewModel: AppViewModel) {
    val state by viewModel.screen.collectAsStateWithLifecycle()
    val input = viewModel.screenInput
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        viewModel.openScreen()
        // Stopped apps stream nothing; coming back restarts the paused source.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) viewModel.pauseScreen()
            if (event == Lifecycle.Event.ON_START) viewModel.resumeScreen()
        }
        lifecycle.addObserver(observer)
        ScreenDisposableEffect(lifecycle, observer, viewModel)
    }
    var keyboard by remember { mutableStateOf(false) }
    // A dismissed password dialog stays away until the stream asks again.
    var passwordDismissed by remember(state.phase, state.error) { mutableStateOf(false) }
    // A failure or a fresh tab shows the sources; a kept picture stays up while starting or paused.
    val live = viewModel.screenBitmap != null && state.phase != ScreenPhase.IDLE && state.phase != ScreenPhase.FAILED

    Column(Modifier.fillMaxSize()) {
        DesktopToolbar(viewModel, state, keyboard) { keyboard = !keyboard }
        if (keyboard) DesktopKeyboard(input, state.modifiers)
        Box(
            Modifier.weight(1f).fillMaxWidth().clipToBounds()
                .then(if (live) Modifier.background(Color.Black) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            if (live) DesktopPicture(viewModel, state)
            when (state.phase) {
                ScreenPhase.STREAMING -> Unit
                ScreenPhase.STARTING -> Notice(
                    (state.source as? ScreenSource.AdHocX11)
                        ?.let { stringResource(R.string.screen_starting_adhoc, it.display) }
                        ?: stringResource(R.string.screen_starting),
                    progress = true,
                )
                ScreenPhase.PAUSED -> Notice(stringResource(R.string.screen_paused))
                else -> if (!live) SourceChooser(viewModel, state)
            }
        }
        DesktopStatus(state)
    }
    if (state.phase == ScreenPhase.NEEDS_PASSWORD && !passwordDismissed) {
        PasswordDialog(
            wrong = state.error == ScreenError.WRONG_PASSWORD,
            onSubmit = viewModel::submitScreenPassword,
            onDismiss = { passwordDismissed = true },
        )
    }
}

/** Scale at zoom 1, where the whole [w]×[h] picture fits the [viewport]; 0 with nothing to show. */
internal fun pictureFit(w: Int, h: Int, viewport: IntSize): Float =
    if (w <= 0 || h <= 0) 0f else minOf(viewport.width / w.toFloat(), viewport.height / h.toFloat())

/** Top-left corner of the picture drawn at [scale]: centred in the [viewport], then moved by [pan]. */
internal fun pictureOrigin(w: Int, h: Int, viewport: IntSize, scale: Float, pan: Offset): Offset =
    Offset((viewport.width - w * scale) / 2 + pan.x, (viewport.height - h * scale) / 2 + pan.y)

/** The framebuffer with the pointer on it, zoomed and panned locally, fed by the trackpad gestures. */
@Composable
private fun DesktopPicture(viewModel: AppViewModel, state: ScreenUiState) {
    val input = viewModel.screenInput
    val w = state.width
    val h = state.height
    // A new resolution starts from the whole picture.
    val viewport = remember { mutableStateOf(IntSize.Zero) }
    val zoom = remember(w, h) { mutableFloatStateOf(1f) }
    val pan = remember(w, h) { mutableStateOf(Offset.Zero) }
    val latest = rememberUpdatedState(state)
    val trackpad = remember { Trackpad() }
    Canvas(
        Modifier.fillMaxSize()
            .onSizeChanged { viewport.value = it }
            .pointerInput(w, h) {
                awaitPointerEventScope { pictureGestures(trackpad, input, w, h, viewport, zoom, density, pan, latest) }
            },
    ) {
        val bitmap = viewModel.screenBitmap ?: return@Canvas
        val scale = pictureFit(w, h, viewport.value) * zoom.floatValue
        val origin = pictureOrigin(w, h, viewport.value, scale, pan.value)
        drawImage(
            bitmap.asImageBitmap(),
            dstOffset = IntOffset(origin.x.roundToInt(), origin.y.roundToInt()),
            dstSize = IntSize((w * scale).roundToInt(), (h * scale).roundToInt()),
        )
        // The server's cursor shape at its hotspot, or a dot where the server sends none.
        val at = origin + Offset(state.pointerX * scale, state.pointerY * scale)
        val cursor = input.cursor
        if (cursor != null) {
            val (hx, hy) = input.cursorHotspot
            drawImage(
                cursor.asImageBitmap(),
                dstOffset = IntOffset((at.x - hx * scale).roundToInt(), (at.y - hy * scale).roundToInt()),
                dstSize = IntSize((cursor.width * scale).roundToInt().coerceAtLeast(1), (cursor.height * scale).roundToInt().coerceAtLeast(1)),
            )
        } else {
            drawCircle(Color.Black, radius = 5.dp.toPx(), center = at)
            drawCircle(Color.White, radius = 3.dp.toPx(), center = at)
        }
    }
}

/** Keyboard, right click, view-only, quality and the source menu. */
@Composable
private fun DesktopToolbar(viewModel: AppViewModel, state: ScreenUiState, keyboard: Boolean, onKeyboard: () -> Unit) {
    val input = viewModel.screenInput
    val streaming = state.phase == ScreenPhase.STREAMING
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onKeyboard) {
            Icon(
                Icons.Filled.Keyboard,
                stringResource(R.string.screen_keyboard),
                tint = if (keyboard) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            )
        }
        IconButton({ input.click(RfbClient.BUTTON_RIGHT) }, enabled = streaming && !state.viewOnly) {
            Icon(Icons.Filled.Mouse, stringResource(R.string.screen_right_click))
        }
        IconButton({ input.setViewOnly(!state.viewOnly) }) {
            if (state.viewOnly) {
                Icon(Icons.Filled.Lock, stringResource(R.string.screen_unlock))
            } else {
                Icon(Icons.Filled.LockOpen, stringResource(R.string.screen_lock))
            }
        }
        TextButton({
            viewModel.setScreenQuality(
                if (state.quality == ScreenQuality.NORMAL) ScreenQuality.ECONOMY else ScreenQuality.NORMAL,
            )
        }) { Text(streamHeaderQualityLabel(state.quality)) }
        Box {
            IconButton({ menu = true }, enabled = !state.info?.sources.isNullOrEmpty()) {
                Icon(Icons.Filled.DesktopWindows, stringResource(R.string.screen_open))
            }
            DropdownMenu(menu, { menu = false }) {
                state.info?.sources.orEmpty().forEach { source ->
                    DropdownMenuItem(
                        text = { Text(sourceLabel(source)) },
                        onClick = {
                            menu = false
                            viewModel.startScreen(source)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Typed text goes out as it changes: removed characters as backspaces, added ones as keys. The
 * modifiers are one-shot and apply to the next key.
 */
@Composable
private fun DesktopKeyboard(input: ScreenViewer, modifiers: Set<Int>) {
    var text by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        OutlinedTextField(
            value = text,
            onValueChange = { next ->
                val kept = text.commonPrefixWith(next).length
                repeat(text.length - kept) { input.key(Keysyms.BACKSPACE) }
                input.type(next.substring(kept))
                text = next
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = {
                input.key(Keysyms.RETURN)
                text = ""
            }),
        )
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            listOf("Ctrl" to Keysyms.CONTROL, "Alt" to Keysyms.ALT, "Shift" to Keysyms.SHIFT).forEach { (label, keysym) ->
                FilterChip(keysym in modifiers, { input.toggleModifier(keysym) }, { Text(label) })
            }
            listOf(
                "Esc" to Keysyms.ESCAPE, "Tab" to Keysyms.TAB, "⌫" to Keysyms.BACKSPACE, "Del" to Keysyms.DELETE,
                "←" to Keysyms.LEFT, "↑" to Keysyms.UP, "↓" to Keysyms.DOWN, "→" to Keysyms.RIGHT,
            ).forEach { (label, keysym) ->
                AssistChip({ input.key(keysym) }, { Text(label) })
            }
        }
    }
}

/** Probe progress, the setup hint or the sources to connect to, under the failure if there is one. */
@Composable
private fun SourceChooser(viewModel: AppViewModel, state: ScreenUiState) {
    val info = state.info
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (state.phase == ScreenPhase.FAILED) {
            NocturneCard {
                Text(stringResource(errorText(state.error)), color = MaterialTheme.colorScheme.error)
                state.errorDetail?.let { Mono(it, color = extendedColors.muted, maxLines = 12) }
                TextButton({
                    val source = state.source
                    if (source == null || state.error == ScreenError.NOT_CONNECTED) viewModel.openScreen()
                    else viewModel.startScreen(source)
                }) { Text(stringResource(R.string.screen_retry)) }
            }
        }
        if (state.probing) Notice(stringResource(R.string.screen_probing), progress = true)
        val hint = info?.hint
        when {
            info == null || state.probing -> Unit
            hint != null -> NocturneCard {
                Text(stringResource(hintText(hint)))
                SelectionContainer { Column { ScreenSetup.commands(hint).forEach { Mono(it) } } }
            }
            info.sources.isEmpty() -> Text(stringResource(R.string.screen_no_gui), color = extendedColors.muted)
        }
        info?.sources.orEmpty().forEach { source ->
            NocturneCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(sourceLabel(source), Modifier.weight(1f))
                    TextButton({ viewModel.startScreen(source) }) { Text(stringResource(R.string.screen_connect)) }
                }
            }
        }
    }
}

/** Desktop name, size and throughput, with the view-only tag and the gesture hint. */
@Composable
private fun DesktopStatus(state: ScreenUiState) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (state.viewOnly) Tag(stringResource(R.string.screen_view_only), MaterialTheme.colorScheme.primary, accent = true)
            val stats = if (state.phase == ScreenPhase.STREAMING) {
                stringResource(R.string.screen_stats, state.fps, ByteFormat.format(state.bytesPerSecond))
            } else null
            Text(
                listOfNotNull(state.desktopName.ifEmpty { null }, "${state.width}×${state.height}".takeIf { state.width > 0 }, stats)
                    .joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = extendedColors.muted,
                maxLines = 1,
            )
        }
        if (state.phase == ScreenPhase.STREAMING && !state.viewOnly) {
            Text(stringResource(R.string.screen_trackpad_hint), style = MaterialTheme.typography.bodySmall, color = extendedColors.faint)
        }
    }
}

@Composable
private fun PasswordDialog(wrong: Boolean, onSubmit: (CharArray) -> Unit, onDismiss: () -> Unit) {
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.screen_password_title)) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text(stringResource(R.string.screen_password_hint)) },
                singleLine = true,
                isError = wrong,
                supportingText = if (wrong) ({ Text(stringResource(R.string.screen_err_wrong_password)) }) else null,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
        },
        confirmButton = {
            TextButton({ onSubmit(text.toCharArray()) }, enabled = text.isNotEmpty()) {
                Text(stringResource(R.string.screen_connect))
            }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}

/** A short line on a card, with a spinner while something runs. */
@Composable
private fun Notice(text: String, progress: Boolean = false) {
    NocturneCard(Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (progress) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Text(text)
        }
    }
}

@Composable
private fun sourceLabel(source: ScreenSource): String = when (source) {
    is ScreenSource.Running -> stringResource(R.string.screen_source_running, source.port)
    is ScreenSource.AdHocX11 -> stringResource(R.string.screen_source_adhoc, source.display)
}

private fun errorText(error: ScreenError?): Int = when (error) {
    ScreenError.WRONG_PASSWORD -> R.string.screen_err_wrong_password
    ScreenError.UNSUPPORTED_SECURITY -> R.string.screen_err_unsupported
    ScreenError.REFUSED -> R.string.screen_err_refused
    ScreenError.PROTOCOL -> R.string.screen_err_protocol
    ScreenError.LAUNCH_FAILED -> R.string.screen_err_launch
    ScreenError.NOT_CONNECTED -> R.string.screen_err_not_connected
    ScreenError.LOST, null -> R.string.screen_err_lost
}

private fun hintText(hint: ScreenHint): Int = when (hint) {
    ScreenHint.GNOME_WAYLAND -> R.string.screen_hint_gnome
    ScreenHint.WAYLAND -> R.string.screen_hint_wayland
    ScreenHint.INSTALL_X11VNC -> R.string.screen_hint_x11
    ScreenHint.OTHER_USER -> R.string.screen_hint_other_user
}
