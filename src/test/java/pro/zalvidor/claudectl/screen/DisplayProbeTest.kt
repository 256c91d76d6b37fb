/*
 * Feeds DisplayProbe.parse a line-based report (user, xsocket, listen, session and tool lines) and
 * checks the listeners, screen sources, sessions and hint derived from it.
 */
package pro.zalvidor.claudectl.screen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DisplayProbeTest {

    @Test
    fun probeWithoutLogindListsLoopbackListenersThenXSockets() {
        val info = DisplayProbe.parse(
            """
            user tester
            xsocket 1
            listen 0.0.0.0:22
            listen 127.0.0.1:5901
            listen [::]:22
            listen [::1]:5901
            listen [::1]:5903
            listen 192.168.1.5:5904
            listen *:5902
            tool x11vnc
            """.trimIndent(),
        )
        assertEquals("tester", info.user)
        assertEquals(mapOf(5901 to "127.0.0.1", 5902 to "127.0.0.1", 5903 to "::1"), info.vncListeners)
        // Running sources come in port order, then the ad hoc display from the X socket.
        assertEquals(
            listOf(
                ScreenSource.Running(5901, "127.0.0.1"), ScreenSource.Running(5902, "127.0.0.1"),
                ScreenSource.Running(5903, "::1"), ScreenSource.AdHocX11(1),
            ),
            info.sources,
        )
        assertNull(info.hint)
        assertEquals(5950, info.freePort())
    }

    @Test
    fun logindSessionsDecideAdHocDisplaysAndHints() {
        val sessions = """
            session 2 Name=alice
            session 2 Display=:0
            session 2 Type=x11
            session 2 Active=yes
            session 7 Name=alice
            session 7 Display=
            session 7 Type=tty
            session 7 Active=yes
            xsocket 1
        """.trimIndent()

        val own = DisplayProbe.parse("user alice\n$sessions\ntool x11vnc")
        // Session lines are grouped by id; the tty session 7, whose display is empty, is left out.
        assertEquals(listOf(GraphicalSession("2", "x11", ":0", "alice", true)), own.sessions)
        // With a graphical session present, its display :0 is offered and X socket 1 is not.
        assertEquals(listOf<ScreenSource>(ScreenSource.AdHocX11(0)), own.sources)

        // Each of these gives a hint: a user other than the session's owner, no x11vnc tool line,
        // or a Wayland session. Wayland with grdctl gives GNOME_WAYLAND.
        assertEquals(ScreenHint.OTHER_USER, DisplayProbe.parse("user bob\n$sessions\ntool x11vnc").hint)
        assertEquals(ScreenHint.INSTALL_X11VNC, DisplayProbe.parse("user alice\n$sessions").hint)
        val wayland = "user alice\nsession 3 Type=wayland\nsession 3 Name=alice"
        assertEquals(ScreenHint.WAYLAND, DisplayProbe.parse(wayland).hint)
        assertEquals(ScreenHint.GNOME_WAYLAND, DisplayProbe.parse("$wayland\ntool grdctl").hint)
    }
}
