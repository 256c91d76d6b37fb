package pro.zalvidor.claudectl.agent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * What the stop hook recorded when an agent's turn ended.
 *
 * Pure: the caller supplies the raw file text.
 */
data class StopReport(
    /** When the turn ended, as recorded; empty when the record carried none. */
    val at: String,

    /** The recorded last message; empty when absent or not a string. */
    val lastMessage: String,

    /** The recorded `active` flag; false when absent or not a boolean. */
    val stopHookActive: Boolean = false,
) {
    companion object {
        /** Parses the recorded JSON object, or returns null when the text is not one. */
        fun parse(text: String): StopReport? {
            // Malformed text throws and valid JSON that is not an object fails the cast; both give
            // null.
            val root = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
                ?: return null
            // `at` takes any primitive's content, so a number is kept as its text; `last` must be
            // a string.
            return StopReport(
                at = (root["at"] as? JsonPrimitive)?.content.orEmpty(),
                lastMessage = (root["last"] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty(),
                stopHookActive = (root["active"] as? JsonPrimitive)?.booleanOrNull ?: false,
            )
        }

        private val json = Json {
            ignoreUnknownKeys = true
            // Lenient parsing also accepts relaxed input such as unquoted strings.
            isLenient = true
        }
    }
}
