package pro.zalvidor.claudectl.agent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One line from the hook event stream.
 *
 * Used to summarise what an account's agents are doing (last tool call, whether an
 * agent is waiting on a permission prompt, allow/deny/ask counters) and only reads
 * the fields that summary needs. Unknown/extra fields in a line are ignored.
 */
data class HookEvent(
    val at: String,
    val kind: Kind,
    val tool: String = "",
    val argument: String = "",
    val decision: Decision = Decision.NONE,
    val rule: String? = null,
    val pattern: String? = null,
    val permissionMode: String? = null,
) {
    enum class Kind { PRE, POST, STOP }

    /** What the hook decided for an event; NONE when no known decision was recorded. */
    enum class Decision { NONE, ALLOW, DENY, PLAN }

    companion object {
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /** Parses one JSONL line; null for invalid lines or unknown event kinds. */
        fun parse(line: String): HookEvent? {
            // Malformed JSON and valid JSON that isn't an object (an array or a number) both yield
            // null instead of throwing.
            val obj = runCatching { json.parseToJsonElement(line) }.getOrNull() as? JsonObject
                ?: return null
            val ev = obj.string("ev") ?: return null
            val kind = when (ev) {
                "pre" -> Kind.PRE
                "post" -> Kind.POST
                "stop" -> Kind.STOP
                else -> return null
            }
            // A missing, non-string or unrecognised "d" becomes NONE, which the timeline treats as
            // an undecided call.
            val decision = when (obj.string("d")) {
                "allow" -> Decision.ALLOW
                "deny" -> Decision.DENY
                "plan" -> Decision.PLAN
                else -> Decision.NONE
            }
            // Missing "at", "tool" and "arg" become empty strings; blank "rule" and "pat" become
            // null, while "mode" is kept as given.
            return HookEvent(
                at = obj.string("at").orEmpty(),
                kind = kind,
                tool = obj.string("tool").orEmpty(),
                argument = obj.string("arg").orEmpty(),
                decision = decision,
                rule = obj.string("rule")?.takeIf { it.isNotBlank() },
                pattern = obj.string("pat")?.takeIf { it.isNotBlank() },
                permissionMode = obj.string("mode"),
            )
        }

        /** Parses a batch of lines, dropping any that don't parse. */
        fun parseAll(lines: Iterable<String>): List<HookEvent> =
            lines.mapNotNull { parse(it) }

        /**
         * Only quoted string values count; a number, boolean, null or nested value under a key
         * reads as absent.
         */
        private fun JsonObject.string(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}
