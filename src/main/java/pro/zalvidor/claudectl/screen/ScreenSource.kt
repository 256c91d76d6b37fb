package pro.zalvidor.claudectl.screen

/**
 * Where the remote mirror is found: [Running] is a server already listening on host:port,
 * [AdHocX11] an X display number to mirror.
 */
sealed interface ScreenSource {
    /**
     * Host defaults to loopback, so a bare port means a local server.
     */
    data class Running(val port: Int, val host: String = "127.0.0.1") : ScreenSource
    data class AdHocX11(val display: Int) : ScreenSource
}
