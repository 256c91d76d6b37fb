package pro.zalvidor.claudectl.agent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * A point-in-time read of Claude Code's live usage, parsed from a status-line JSON payload.
 *
 * Only a subset of the payload is kept: context, the five-hour and seven-day rate windows, cost and model.
 */
data class UsageSnapshot(
    val contextUsedPercent: Int? = null,
    val contextRemainingPercent: Int? = null,
    val contextTokens: Int? = null,
    val contextWindow: Int? = null,
    val fiveHour: RateWindow? = null,
    val sevenDay: RateWindow? = null,
    val costUsd: Double? = null,
    val modelName: String? = null,
    /** When this read was taken (epoch ms); 0 when not set. */
    val readAt: Long = 0L,
) {
    /** Context left, derived from the used side when only that is present, else null (unknown). */
    val remainingPercent: Int?
        get() = contextRemainingPercent ?: contextUsedPercent?.let { 100 - it }

    /** True once remaining context drops to/below [LOW_CONTEXT_PERCENT]. */
    val isContextLow: Boolean
        get() = remainingPercent?.let { it <= LOW_CONTEXT_PERCENT } ?: false

    /**
     * Tokens, window size, cost and model are not considered here.
     */
    val isEmpty: Boolean
        get() = contextRemainingPercent == null && contextUsedPercent == null &&
            fiveHour == null && sevenDay == null

    companion object {
        /** Warn when this little context remains. */
        const val LOW_CONTEXT_PERCENT = 15

        /**
         * Lenient mode lets slightly malformed JSON, such as unquoted strings, still parse.
         */
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /**
         * Parses a status-line payload into a [UsageSnapshot], or null when nothing useful is present.
         * Tolerant by design: every field is optional and a malformed/foreign payload yields null, so a
         * broken line never throws.
         */
        fun parse(text: String, readAt: Long = System.currentTimeMillis()): UsageSnapshot? {
            // Text that is not JSON, or JSON whose root is not an object, returns null here.
            val root = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return null
            val context = root.obj("context_window")
            val rateLimits = root.obj("rate_limits")
            val snapshot = UsageSnapshot(
                contextUsedPercent = context?.int("used_percentage"),
                contextRemainingPercent = context?.int("remaining_percentage"),
                contextTokens = context?.int("total_input_tokens"),
                contextWindow = context?.int("context_window_size"),
                fiveHour = rateLimits?.window("five_hour"),
                sevenDay = rateLimits?.window("seven_day"),
                costUsd = root.obj("cost")?.double("total_cost_usd"),
                modelName = root.obj("model")?.string("display_name"),
                readAt = readAt,
            )
            // A payload with only a model name is kept. One carrying only cost or token counts is
            // discarded, because [isEmpty] ignores those.
            return snapshot.takeUnless { it.isEmpty && it.modelName == null }
        }

        /**
         * jsonObject and jsonPrimitive throw when the element has another shape, such as a string
         * where an object was expected. runCatching turns that into null, so one odd field never
         * fails the whole parse.
         */
        private fun JsonObject.obj(key: String): JsonObject? = runCatching { this[key]?.jsonObject }.getOrNull()
        private fun JsonObject.int(key: String): Int? = runCatching { this[key]?.jsonPrimitive?.intOrNull }.getOrNull()
        private fun JsonObject.long(key: String): Long? = runCatching { this[key]?.jsonPrimitive?.longOrNull }.getOrNull()
        private fun JsonObject.double(key: String): Double? = runCatching { this[key]?.jsonPrimitive?.doubleOrNull }.getOrNull()
        private fun JsonObject.string(key: String): String? =
            runCatching { this[key]?.jsonPrimitive?.content }.getOrNull()?.takeIf { it.isNotBlank() }

        private fun JsonObject.window(key: String): RateWindow? {
            val w = obj(key) ?: return null
            // A window without used_percentage is dropped entirely, even if resets_at is present.
            // resets_at may itself be null.
            val used = w.int("used_percentage") ?: return null
            return RateWindow(used, w.long("resets_at"))
        }
    }
}
