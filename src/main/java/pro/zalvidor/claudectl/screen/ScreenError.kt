package pro.zalvidor.claudectl.screen

/** Why a stream stopped. */
enum class ScreenError {
    /**
     * Only partly mirrors RfbException.Reason: it has no CLOSED or PASSWORD_REQUIRED.
     */
    WRONG_PASSWORD,
    UNSUPPORTED_SECURITY,
    REFUSED,
    PROTOCOL,
    LOST,
    LAUNCH_FAILED,
    NOT_CONNECTED,
}
