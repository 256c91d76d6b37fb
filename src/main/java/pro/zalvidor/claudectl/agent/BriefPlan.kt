package pro.zalvidor.claudectl.agent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The permission block parsed out of the plan a session sent via ExitPlanMode.
 */
data class BriefPlan(
    /** Everything the agent sent in `tool_input.plan` — the full markdown plan. */
    val text: String,
    /** Where Claude Code also wrote that plan on disk, when it did. */
    val planFilePath: String? = null,
    /** The grants declared in the plan, in order, deduplicated, comments stripped. */
    val requested: List<String> = emptyList(),
    /** The fence carried more than [MAX_RULES] rules; the tail was dropped. */
    val truncated: Boolean = false,
    val sessionId: String? = null,
    val writtenAt: String? = null,
) {
    /** True when the plan declares no rules at all. */
    val asksNothing: Boolean get() = requested.isEmpty()

    companion object {
        /** Most rules kept from a permissions block. */
        const val MAX_RULES = 40
        // Plans longer than this are cut to their first 200,000 characters before rule parsing, so
        // a fence starting beyond that point is never seen.
        private const val MAX_PLAN_CHARS = 200_000

        // Unknown keys are not an error here: only the fields read below matter.
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /**
         * Parses a raw bus event.
         *
         * Returns null when the event carries no plan: a call of some other tool,
         * or a frame we cannot read.
         */
        fun parse(eventJson: String): BriefPlan? {
            // Malformed JSON and a root that is not an object, such as an array or a bare string,
            // both give null rather than an exception.
            val root = runCatching { json.parseToJsonElement(eventJson) as? JsonObject }
                .getOrNull() ?: return null
            // Without an "event" object the envelope itself is the event.
            val event = root["event"] as? JsonObject ?: root
            val tool = event.string("tool_name")
            // A missing tool_name is still accepted. Only an explicitly different tool is
            // rejected.
            if (tool != null && tool != "ExitPlanMode") return null
            val input = event["tool_input"] as? JsonObject ?: return null
            val markdown = input.string("plan") ?: return null
            return fromText(
                text = markdown.take(MAX_PLAN_CHARS),
                planFilePath = input.string("planFilePath"),
                sessionId = event.string("session_id"),
                writtenAt = root.string("at"),
            )
        }

        /**
         * Builds a plan from [text], taking the rules from its last permissions
         * block: one rule per non-empty line, lines starting with `#` skipped.
         */
        fun fromText(
            text: String,
            planFilePath: String? = null,
            sessionId: String? = null,
            writtenAt: String? = null,
        ): BriefPlan {
            val lines = lastPermissionsBlock(text)
                ?.lines()
                ?.map(String::trim)
                ?.filter(String::isNotEmpty)
                ?.filterNot { it.startsWith("#") }   // comment lines
                ?.distinct()
                .orEmpty()
            return BriefPlan(
                text = text,
                planFilePath = planFilePath,
                requested = lines.take(MAX_RULES).distinct(),
                truncated = lines.size > MAX_RULES,
                sessionId = sessionId,
                writtenAt = writtenAt,
            )
        }

        /**
         * Returns the body of the **last** fence carrying the permissions info
         * string, whatever its fence character or indentation, or null if there is
         * none. A fence that never closes runs to the end of the text.
         */
        fun lastPermissionsBlock(text: String): String? {
            val opener = Regex(
                // three backticks or more, or three tildes or more
                "(?m)^[ \\t]*(`{3,}|~{3,})[ \\t]*" + Regex.escape(BriefPreamble.PERMISSIONS_FENCE) + "[ \\t]*$",
            )
            var from = 0
            var lastBlock: String? = null
            while (true) {
                val open = opener.find(text, from) ?: break
                // The closer must repeat this exact fence. A block opened with four backticks is
                // not closed by three or by five, which differs from CommonMark.
                val fence = open.groupValues[1]
                val bodyStart = open.range.last + 1
                val closer = Regex("(?m)^[ \\t]*" + Regex.escape(fence) + "[ \\t]*$")
                val close = closer.find(text, bodyStart)
                // Only line breaks are trimmed here. Indentation inside lines is removed later,
                // line by line.
                lastBlock = text
                    .substring(bodyStart, close?.range?.first ?: text.length)
                    .trim('\n', '\r')
                // An unclosed fence moves the search to the end, so the next find fails and the
                // loop stops with this block as the last.
                from = close?.range?.last?.plus(1) ?: text.length
            }
            return lastBlock
        }

        private fun JsonObject.string(key: String): String? {
            // Numbers, booleans and null count as absent, not as their text.
            val primitive = this[key] as? JsonPrimitive ?: return null
            return if (primitive.isString) primitive.content else null
        }
    }
}
