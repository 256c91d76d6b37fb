package pro.zalvidor.claudectl.screen

import org.junit.Assert.assertEquals
import org.junit.Test
import pro.zalvidor.claudectl.screen.Trackpad.Action

class TrackpadTest {

    @Test
    fun oneFingerTapsClickMovesAndDoubleTapDrags() {
        val pad = Trackpad()
        pad.down(1, 100f, 100f, 0)
        assertEquals(listOf(Action.Click(1)), pad.up(1, 100))

        // A second tap soon after arms button 1, and moving past the slop drags with it.
        pad.down(1, 110f, 100f, 250)
        assertEquals(emptyList<Action>(), pad.move(1, 115f, 100f))
        assertEquals(listOf(Action.Press(1), Action.Move(20f, 0f)), pad.move(1, 130f, 100f))
        assertEquals(listOf(Action.Move(0f, 5f)), pad.move(1, 130f, 105f))
        assertEquals(listOf(Action.Release(1)), pad.up(1, 600))
        assertEquals(emptyList<Action>(), pad.cancel())

        // Long after, a press and slow movement only moves the pointer.
        pad.down(1, 0f, 0f, 5_000)
        assertEquals(listOf(Action.Move(0f, 30f)), pad.move(1, 0f, 30f))
        assertEquals(emptyList<Action>(), pad.up(1, 6_000))
    }

    @Test
    fun twoFingersTapForRightClickScrollInStepsOrPinchToZoom() {
        val pad = Trackpad()
        pad.down(1, 0f, 0f, 0)
        pad.down(2, 100f, 0f, 10)
        pad.up(1, 100)
        assertEquals(listOf(Action.Click(4)), pad.up(2, 120))

        pad.down(1, 0f, 200f, 1_000)
        pad.down(2, 200f, 200f, 1_000)
        pad.move(1, 0f, 150f)
        // 50 px up make one 40 px step; 45 more and the 10 kept over make another.
        assertEquals(listOf(Action.Scroll(1)), pad.move(2, 200f, 150f))
        pad.move(1, 0f, 105f)
        assertEquals(listOf(Action.Scroll(1)), pad.move(2, 200f, 105f))
        pad.up(1, 1_500)
        assertEquals(emptyList<Action>(), pad.up(2, 1_500))

        pad.down(1, 0f, 0f, 3_000)
        pad.down(2, 100f, 0f, 3_000)
        assertEquals(listOf(Action.Zoom(1.5f, 75f, 0f), Action.Pan(25f, 0f)), pad.move(2, 150f, 0f))
    }
}
