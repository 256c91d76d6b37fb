package pro.zalvidor.claudectl.agent

import java.util.LinkedHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object UsageStatusLine {

    /** Env var that carries the agent id to the status-line process. */
    const val AGENT_ENV = "CLAUDECTL_AGENT"

    /** Command that deletes every status file whose agent id is not among [keepAgentIds]. */
    fun pruneCommand(keepAgentIds: Collection<String>): String {
        val keep = keepAgentIds.filter { it.matches(SAFE_ID) }.joinToString(" ")
        return "d=$STATUS_DIR; [ -d \"\$d\" ] || exit 0; for f in \"\$d\"/*.json; do [ -e \"\$f\" ] || continue; " +
            "b=\${f##*/}; b=\${b%.json}; case \" $keep \" in *\" \$b \"*) ;; *) rm -f \"\$f\";; esac; done"
    }

    /** Agent ids allowed into the generated shell commands; others are skipped. */
    private val SAFE_ID = Regex("[A-Za-z0-9._-]+")

    /** Marker line the batch read prefixes each agent's JSON with. */
    private const val MARKER = "@@"

    private const val DIR = "\"\$HOME\"/.claude/claudectl"
    private const val SCRIPT = "$DIR/statusline.sh"
    private const val STATUS_DIR = "$DIR/status"

    /** Marker spliced into the script where the user's command goes. */
    private const val CHAIN_PLACEHOLDER = "@CHAIN@"

    /** Prints the machine-wide `~/.claude/settings.json`, or nothing when it can't be read. */
    const val USER_SETTINGS_COMMAND = "cat \"\$HOME\"/.claude/settings.json 2>/dev/null || true"

    /**
     * Install the chaining status-line script: it writes `$CLAUDECTL_AGENT.json` for agent
     * sessions and hands the payload on to the preserved user command (or prints its own
     * fallback line). Afterwards the status files of agents not in [keepAgentIds] are pruned.
     */
    fun installCommand(chain: String? = null, keepAgentIds: Collection<String> = emptyList()): String =
        "mkdir -p $STATUS_DIR && " +
            "cat > $SCRIPT <<'CLAUDECTL_SH'\n${script(chain)}\nCLAUDECTL_SH\n" +
            "chmod 700 $SCRIPT && ${pruneCommand(keepAgentIds)}"

    /**
     * One-shot read of several agents' status-line JSON, each prefixed with [MARKER] + its
     * agent id so one exec returns every snapshot. Null when no id is valid.
     */
    fun readCommand(agentIds: Collection<String>): String? {
        val ids = agentIds.filter { it.matches(SAFE_ID) }
        if (ids.isEmpty()) return null
        val quoted = ids.joinToString(" ") { "'$it'" }
        return "d=$STATUS_DIR; for i in $quoted; do " +
            "f=\"\$d/\$i.json\"; [ -f \"\$f\" ] || continue; echo \"$MARKER\$i\"; cat \"\$f\"; echo; done"
    }

    /** Remove the script and every status file. */
    fun cleanupCommand(): String = "rm -rf $SCRIPT $STATUS_DIR"

    /**
     * Split stdout from [readCommand] back into per-agent snapshots. Output before the first
     * marker is ignored, and a body that doesn't parse drops just that agent.
     */
    fun parseBatch(stdout: String, readAt: Long = System.currentTimeMillis()): Map<String, UsageSnapshot> {
        val out = LinkedHashMap<String, UsageSnapshot>()
        var id: String? = null
        val body = StringBuilder()
        fun flush() {
            val current = id ?: return
            UsageSnapshot.parse(body.toString(), readAt)?.let { out[current] = it }
            body.setLength(0)
        }
        for (line in stdout.lineSequence()) {
            if (line.startsWith(MARKER)) {
                flush()
                id = line.removePrefix(MARKER).trim()
            } else if (id != null) {
                body.append(line).append('\n')
            }
        }
        flush()
        return out
    }

    /**
     * Pull the chainable command out of a `settings.json` body: `statusLine.command`, but
     * only when the entry is a command-type line. Anything else (missing entry, malformed
     * JSON, another status-line type) yields null → the own fallback line applies.
     */
    fun chainFrom(userSettingsJson: String): String? {
        val root = runCatching { json.parseToJsonElement(userSettingsJson) as? JsonObject }.getOrNull()
            ?: return null
        val statusLine = root["statusLine"] as? JsonObject ?: return null
        val type = (statusLine["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        if (type != null && type != "command") return null
        return (statusLine["command"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.takeIf { it.isNotBlank() }
    }

    /** The POSIX-sh script source with the user's command (or none) spliced in. */
    fun script(chain: String? = null): String =
        TEMPLATE.replace(CHAIN_PLACEHOLDER, chain?.let { ShellQuoting.singleQuote(it) } ?: "''")

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private val TEMPLATE = """
#!/bin/sh
# Written by ClaudeCtl. Safe to delete: the app rewrites it
# on the next agent start, and Claude Code works fine without it.
in=${'$'}(cat)
if [ -n "${'$'}$AGENT_ENV" ]; then
  d="${'$'}HOME/.claude/claudectl/status"
  mkdir -p "${'$'}d" 2>/dev/null
  t="${'$'}d/.${'$'}$AGENT_ENV.part"
  printf '%s' "${'$'}in" > "${'$'}t" 2>/dev/null && mv -f "${'$'}t" "${'$'}d/${'$'}$AGENT_ENV.json" 2>/dev/null
fi
CHAIN=$CHAIN_PLACEHOLDER
if [ -n "${'$'}CHAIN" ]; then
  printf '%s' "${'$'}in" | sh -c "${'$'}CHAIN"
  exit 0
fi
f=${'$'}(printf '%s' "${'$'}in" | tr -d '\n')
c=${'$'}(printf '%s' "${'$'}f" | sed -n 's/.*"remaining_percentage":[ ]*\([0-9][0-9]*\).*/\1/p')
h=${'$'}(printf '%s' "${'$'}f" | sed -n 's/.*"five_hour":[ ]*{[ ]*"used_percentage":[ ]*\([0-9][0-9]*\).*/\1/p')
line=''
[ -n "${'$'}c" ] && line="context ${'$'}{c}%"
[ -n "${'$'}h" ] && line="${'$'}line  5h ${'$'}{h}%"
[ -n "${'$'}line" ] && printf '%s\n' "${'$'}line"
exit 0
""".trimIndent()
}
