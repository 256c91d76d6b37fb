package pro.zalvidor.claudectl.files

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RemotePathTest {

    @Test
    fun normaliseResolvesDotsBelowRootHomeOrRelativeStart() {
        assertEquals("/etc", RemotePath.normalise(" //a/../../etc/./ "))
        assertEquals("~/b", RemotePath.normalise("~/a//../b"))
        assertEquals("~", RemotePath.normalise("~/.."))
        assertEquals("../b", RemotePath.normalise("a/../../b"))
        assertEquals("~", RemotePath.normalise(""))
        assertEquals("~/src/main.kt", RemotePath.child("~/src/", "main.kt"))
    }

    @Test
    fun parentStopsAtRootOrHomeAndInsideNeedsAWholeSegment() {
        assertEquals("/", RemotePath.parent("/etc"))
        assertEquals("~", RemotePath.parent("~/x"))
        assertEquals("~", RemotePath.parent("~"))
        assertEquals("/home/a", RemotePath.parent("/home/a/b/"))
        assertEquals("b", RemotePath.name("/home/a/b/"))
        assertTrue(RemotePath.isInside("/home/a", "/home/a/x/../y"))
        assertTrue(RemotePath.isInside("/", "/etc"))
        assertFalse(RemotePath.isInside("/home/a", "/home/ab"))
        assertFalse(RemotePath.isInside("/home/a", "/home/a/.."))
    }
}
