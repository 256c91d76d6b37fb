package pro.zalvidor.claudectl.ui.screens.desktop

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize

import pro.zalvidor.claudectl.screen.ScreenUiState
import pro.zalvidor.claudectl.screen.ScreenViewer
import pro.zalvidor.claudectl.screen.Trackpad

/**
 * Feeds raw pointer events to the [Trackpad] recogniser and applies the actions it returns.
 */
internal suspend fun AwaitPointerEventScope.pictureGestures(
    trackpad: Trackpad,
    input: ScreenViewer,
    w: Int,
    h: Int,
    viewport: MutableState<IntSize>,
    zoom: MutableFloatState,
    density: Float,
    pan: MutableState<Offset>,
    latest: State<ScreenUiState>,
) {
    fun apply(out: List<Trackpad.Action>) {
        pictureApply(input, w, h, viewport, zoom, density, pan, latest, out)
    }
    // Whenever the loop ends by an exception or cancellation, apply the trackpad's cancel actions.
    try {
        // The loop never ends normally; only cancellation or an exception leaves it.
        while (true) {
            val event = awaitPointerEvent()
            for (change in event.changes) {
                val id = change.id.value
                // Down is checked before up and move, so a change that is both a press and a
                // position change only starts a touch.
                val out = when {
                    change.changedToDown() -> trackpad.down(id, change.position.x, change.position.y, change.uptimeMillis)
                    change.changedToUp() -> trackpad.up(id, change.uptimeMillis)
                    change.positionChanged() -> trackpad.move(id, change.position.x, change.position.y)
                    else -> emptyList()
                }
                // Every change is consumed, even ones the recogniser ignores, so other pointer
                // handlers do not also act on them.
                change.consume()
                // Actions are applied per change, so one pointer's actions take effect before the
                // next pointer is fed.
                apply(out)
            }
        }
    } finally {
        apply(trackpad.cancel())
    }
}

/** A remote pixel is never drawn larger than this many dp. */
private const val MAX_DP_PER_PIXEL = 4f

/**
 * Applies the recogniser's [out] actions: pointer actions go to [input] in framebuffer pixels,
 * zoom and pan change only the local view of the [w]×[h] picture. In view-only mode a one-finger
 * move pans the picture instead of the pointer.
 */
private fun pictureApply(
    input: ScreenViewer,
    w: Int,
    h: Int,
    viewport: MutableState<IntSize>,
    zoom: MutableFloatState,
    density: Float,
    pan: MutableState<Offset>,
    latest: State<ScreenUiState>,
    out: List<Trackpad.Action>,
) {
    val size = viewport.value
    val fit = pictureFit(w, h, size)
    if (fit <= 0f || out.isEmpty()) return
    for (action in out) {
        val scale = fit * zoom.floatValue
        when (action) {
            is Trackpad.Action.Move -> if (latest.value.viewOnly) {
                pan.value += Offset(action.dx, action.dy)
            } else {
                // The pointer crosses as much of the picture as the finger crossed of the screen.
                input.movePointer(action.dx / scale, action.dy / scale)
                // The view follows the pointer when it leaves the viewport.
                val s = input.state.value
                val at = pictureOrigin(w, h, size, scale, pan.value) + Offset(s.pointerX * scale, s.pointerY * scale)
                pan.value -= Offset(
                    at.x.coerceAtMost(0f) + (at.x - size.width).coerceAtLeast(0f),
                    at.y.coerceAtMost(0f) + (at.y - size.height).coerceAtLeast(0f),
                )
            }
            is Trackpad.Action.Click -> input.click(action.button)
            is Trackpad.Action.Press -> input.press(action.button)
            is Trackpad.Action.Release -> input.release(action.button)
            is Trackpad.Action.Scroll -> input.scroll(action.steps)
            is Trackpad.Action.Zoom -> {
                val next = (zoom.floatValue * action.factor).coerceIn(1f, maxOf(1f, MAX_DP_PER_PIXEL * density / fit))
                // The picture point under the fingers stays under them.
                val at = Offset(action.x, action.y)
                val origin = at - (at - pictureOrigin(w, h, size, scale, pan.value)) * (next / zoom.floatValue)
                pan.value += origin - pictureOrigin(w, h, size, fit * next, pan.value)
                zoom.floatValue = next
            }
            is Trackpad.Action.Pan -> pan.value += Offset(action.dx, action.dy)
        }
    }
    // A picture larger than the viewport keeps it covered; a smaller one stays centred.
    val scale = fit * zoom.floatValue
    val maxX = ((w * scale - size.width) / 2).coerceAtLeast(0f)
    val maxY = ((h * scale - size.height) / 2).coerceAtLeast(0f)
    pan.value = Offset(pan.value.x.coerceIn(-maxX, maxX), pan.value.y.coerceIn(-maxY, maxY))
}
