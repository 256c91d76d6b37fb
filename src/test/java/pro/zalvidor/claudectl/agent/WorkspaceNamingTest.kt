/*
 * Pins WorkspaceNaming: folder slugs, tmux session names per profile and folder, ordinals for
 * further agents in one folder, recognising this app's sessions, and folder overlap.
 */
package pro.zalvidor.claudectl.agent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkspaceNamingTest {

    @Test
    fun sessionAndAgentNamesFollowTheWorkspace() {
        // The slug is lowercased, spaces and dots become dashes, and the trailing slash is
        // dropped.
        assertEquals("my-app-v2", WorkspaceNaming.slug("/srv/My App.v2/"))
        val first = WorkspaceNaming.sessionName("p1", "~/proj")
        assertEquals("claudectl-proj-3c9b", first)
        // The same directory written differently is the same workspace.
        assertEquals(first, WorkspaceNaming.sessionName("p1", "~//proj/"))
        // A freed ordinal is reused before a new one is taken.
        val taken = setOf(first, "$first-3")
        // With the base name and -3 taken, 2 is returned.
        assertEquals(2, WorkspaceNaming.nextFreeOrdinal("p1", "~/proj", taken))
        assertEquals("proj #2", WorkspaceNaming.agentName("proj", 2))
        // A numbered variant of our session name is recognised; a plain name like main is not.
        assertTrue(WorkspaceNaming.isOurSession("$first-2"))
        assertFalse(WorkspaceNaming.isOurSession("main"))
    }

    @Test
    fun nestedDirectoriesOverlapButSiblingPrefixesDoNot() {
        assertTrue(WorkspaceNaming.overlaps("/srv/app", "/srv/app/web"))
        assertTrue(WorkspaceNaming.overlaps("/srv/app/", "/srv/app"))
        // Overlap compares whole path segments, so application is not inside app, and a trailing
        // slash makes no difference.
        assertFalse(WorkspaceNaming.overlaps("/srv/app", "/srv/application"))
    }
}
