package pro.zalvidor.claudectl.screen

/** Structured setup hint for the screen stream; [ScreenSetup] gives the matching commands. */
enum class ScreenHint { GNOME_WAYLAND, WAYLAND, INSTALL_X11VNC, OTHER_USER }
