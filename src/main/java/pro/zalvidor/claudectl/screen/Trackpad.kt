package pro.zalvidor.claudectl.screen

import kotlin.math.abs
import kotlin.math.hypot

/**
 * Pure gesture recognizer: touch events → pointer [Action]s. Zero Android
 * dependencies, fully unit-testable.
 *
 * Grammar:
 *  - one finger: a quick tap under [SLOP] = left click; a tap that follows
 *    another tap within [DOUBLE_TAP_MS]/[DOUBLE_TAP_SLOP] arms button-1,
 *    and any movement then drags it; any other movement moves the pointer
 *  - two fingers: a tap (both down and up quick, no movement decided) =
 *    right click; otherwise the first significant movement commits to
 *    scroll (centroid dy → wheel steps) or zoom (pinch distance change →
 *    scale; centroid translation → pan)
 */
class Trackpad {

    /** Pointer actions produced by the recognizer. */
    sealed interface Action {
        data class Move(val dx: Float, val dy: Float) : Action
        data class Click(val button: Int) : Action
        data class Press(val button: Int) : Action
        data class Release(val button: Int) : Action
        data class Scroll(val steps: Int) : Action
        data class Zoom(val factor: Float, val x: Float, val y: Float) : Action
        data class Pan(val dx: Float, val dy: Float) : Action
    }

    private data class Finger(
        val startX: Float, val startY: Float,
        var x: Float, var y: Float,
    )

    private enum class Two { UNDECIDED, SCROLL, ZOOM }

    private val fingers = LinkedHashMap<Long, Finger>()

    private var gestureStart = 0L
    private var maxFingers = 0
    private var moved = false
    private var dragArmed = false
    private var dragging = false

    /**
     * Half of Long.MIN_VALUE keeps time - lastTapUp from overflowing, and the result is far above
     * DOUBLE_TAP_MS. So the first tap never arms a drag.
     */
    private var lastTapUp = Long.MIN_VALUE / 2
    private var lastTapX = 0f
    private var lastTapY = 0f

    private var two = Two.UNDECIDED
    private var twoDistance = 0f
    private var twoCentroidX = 0f
    private var twoCentroidY = 0f
    private var scrollRemainder = 0f

    fun down(id: Long, x: Float, y: Float, time: Long): List<Action> {
        if (fingers.isEmpty()) {
            gestureStart = time
            maxFingers = 0
            moved = false
            dragging = false
            two = Two.UNDECIDED
            scrollRemainder = 0f
            // Decided once, when the first finger lands. A second tap that starts within 300 ms
            // and 60 px of the last tap arms button 1.
            dragArmed = time - lastTapUp <= DOUBLE_TAP_MS &&
                hypot(x - lastTapX, y - lastTapY) <= DOUBLE_TAP_SLOP
        }
        fingers[id] = Finger(x, y, x, y)
        maxFingers = maxOf(maxFingers, fingers.size)
        if (fingers.size == 2) startTwo()
        return emptyList()
    }

    fun move(id: Long, x: Float, y: Float): List<Action> {
        val finger = fingers[id] ?: return emptyList()
        val dx = x - finger.x
        val dy = y - finger.y
        finger.x = x
        finger.y = y
        // Once a second finger has touched, maxFingers stays at 2 or more. A lone remaining finger
        // then yields nothing until all fingers lift.
        return when {
            (maxFingers == 1) -> oneFinger(finger, dx, dy)
            (fingers.size >= 2) -> twoFingers()
            else -> emptyList()
        }
    }

    fun up(id: Long, time: Long): List<Action> {
        val finger = fingers.remove(id) ?: return emptyList()
        // The two fingers that count may have changed, so their baseline is taken afresh.
        if (fingers.size >= 2) startTwo()
        // Nothing is decided until the last finger lifts.
        if (fingers.isNotEmpty()) return emptyList() // gesture continues
        val quick = time - gestureStart <= TAP_MS
        return when {
            // An active drag always ends with a release, whatever else happened.
            dragging -> {
                dragging = false
                listOf(Action.Release(RfbClient.BUTTON_LEFT))
            }
            // A two-finger tap needs no committed mode and no one-finger movement. It emits
            // Click(4).
            maxFingers >= 2 -> if (!moved && two == Two.UNDECIDED && quick)
                listOf(Action.Click(RfbClient.BUTTON_RIGHT)) else emptyList()
            !moved && quick -> {
                lastTapUp = time
                lastTapX = finger.x
                lastTapY = finger.y
                listOf(Action.Click(RfbClient.BUTTON_LEFT))
            }
            else -> emptyList()
        }
    }

    /** Gesture aborted: release anything held. */
    fun cancel(): List<Action> {
        fingers.clear()
        return if (dragging) {
            dragging = false
            listOf(Action.Release(RfbClient.BUTTON_LEFT))
        } else {
            emptyList()
        }
    }

    private fun oneFinger(finger: Finger, dx: Float, dy: Float): List<Action> {
        if (!moved) {
            // Measured from the start point, not per event. The first Move carries the whole
            // accumulated offset, so no motion is lost to the slop.
            if (hypot(finger.x - finger.startX, finger.y - finger.startY) < SLOP) {
                return emptyList() // below slop: still a potential tap
            }
            moved = true
            val first = Action.Move(finger.x - finger.startX, finger.y - finger.startY)
            return if (dragArmed) {
                dragging = true
                listOf(Action.Press(RfbClient.BUTTON_LEFT), first)
            } else {
                listOf(first)
            }
        }
        return listOf(Action.Move(dx, dy))
    }

    private fun startTwo() {
        // Only the first two fingers in insertion order count. A third finger is ignored.
        val (a, b) = fingers.values.take(2)
        twoDistance = hypot(a.x - b.x, a.y - b.y)
        twoCentroidX = (a.x + b.x) / 2
        twoCentroidY = (a.y + b.y) / 2
    }

    private fun twoFingers(): List<Action> {
        val (a, b) = fingers.values.take(2)
        val distance = hypot(a.x - b.x, a.y - b.y)
        val centroidX = (a.x + b.x) / 2
        val centroidY = (a.y + b.y) / 2
        val dx = centroidX - twoCentroidX
        val dy = centroidY - twoCentroidY
        if (two == Two.UNDECIDED) {
            // Relative change. With a 100 px start distance, 115 px gives a spread of 0.15, over
            // 0.12, so ZOOM. Zoom is tested first, so it wins when both thresholds pass.
            val spread = if (twoDistance > 0f) abs(distance / twoDistance - 1f) else 0f
            two = when {
                spread > ZOOM_THRESHOLD -> Two.ZOOM
                hypot(dx, dy) > SLOP -> Two.SCROLL
                else -> return emptyList()
            }
            moved = true
        }
        val actions = mutableListOf<Action>()
        when (two) {
            Two.UNDECIDED -> {}
            Two.SCROLL -> {
                // Fingers moving up (negative dy) give positive steps. toInt truncates toward
                // zero, so a remainder of 95 gives 2 steps and 15 left, and -95 gives -2 steps and
                // -15 left.
                scrollRemainder += -dy
                val steps = (scrollRemainder / SCROLL_STEP).toInt()
                scrollRemainder -= steps * SCROLL_STEP
                if (steps != 0) {
                    actions.add(Action.Scroll(steps))
                }
            }
            Two.ZOOM -> {
                if (twoDistance > 0f && distance > 0f) {
                    // The factor is relative to the previous event, because the baseline is reset
                    // below.
                    actions.add(Action.Zoom(distance / twoDistance, centroidX, centroidY))
                }
                if (dx != 0f || dy != 0f) actions.add(Action.Pan(dx, dy))
            }
        }
        twoDistance = distance
        twoCentroidX = centroidX
        twoCentroidY = centroidY
        return actions
    }

    companion object {
        const val SLOP = 12f
        const val TAP_MS = 250L
        const val DOUBLE_TAP_MS = 300L
        const val DOUBLE_TAP_SLOP = 60f
        /** px of centroid scroll per wheel step. */
        const val SCROLL_STEP = 40f
        /** pinch-vs-scroll discriminator, as relative distance change. */
        const val ZOOM_THRESHOLD = 0.12f
    }
}
