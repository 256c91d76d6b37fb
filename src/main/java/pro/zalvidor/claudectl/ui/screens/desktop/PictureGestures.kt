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
private suspend fun AwaitPointerEventScope.pictureGestures(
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
                val id = change.id
                // Down is checked before up and move, so a change that is both a press and a
                // position change only starts a touch.
                val out = when {
                    change.changedToDown() -> trackpad.down(id.value, change.position.x, change.position.y, change.uptimeMillis)
                    change.changedToUp() -> trackpad.up(id.value, change.uptimeMillis)
                    change.positionChanged() -> trackpad.move(id.value, change.position.x, change.position.y)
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
