/*
 * Maps each setup hint to shell commands to run in order; the when has no else branch, so adding a
 * ScreenHint value requires a new branch here.
 */
package pro.zalvidor.claudectl.screen

/** Copy-paste recipes for each [ScreenHint]. */
object ScreenSetup {
    fun commands(hint: ScreenHint): List<String> = when (hint) {
        ScreenHint.INSTALL_X11VNC -> listOf("sudo apt install x11vnc")
        ScreenHint.GNOME_WAYLAND -> listOf(
            "systemctl --user enable --now gnome-remote-desktop.service",
            "grdctl vnc enable",
            "grdctl vnc enable-view-only",
            "grdctl vnc set-auth-method password",
            "grdctl vnc set-password '<password>'",
            "sudo ufw deny 5900/tcp",
        )
        ScreenHint.WAYLAND -> listOf(
            "sudo apt install wayvnc",
            "wayvnc 127.0.0.1 5900",
        )
        // OTHER_USER yields no commands, so callers must handle an empty list.
        ScreenHint.OTHER_USER -> emptyList()
    }
}
