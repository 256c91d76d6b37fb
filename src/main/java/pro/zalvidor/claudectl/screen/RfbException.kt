/*
 * Reports RFB protocol failures as an IOException whose message is the reason name, followed by ":
 * detail" when detail is non-null.
 */
package pro.zalvidor.claudectl.screen

import java.io.IOException

/** Protocol-level failure on the RFB connection. */
class RfbException(
    val reason: Reason,
    val detail: String? = null,
    cause: Throwable? = null,
) : IOException(listOfNotNull(reason.name, detail).joinToString(": "), cause) {
    enum class Reason { AUTH_FAILED, PASSWORD_REQUIRED, UNSUPPORTED_SECURITY, REFUSED, PROTOCOL, CLOSED }
}
