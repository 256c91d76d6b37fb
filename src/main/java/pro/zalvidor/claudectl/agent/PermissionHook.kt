package pro.zalvidor.claudectl.agent

/**
 * Builds the commands claudectl runs on a managed host through the shared
 * connection, and the settings fragment that wires Claude Code to them.
 *
 * The gate script itself is not embedded here: it is read from the classpath
 * (/claudectl/) and heredoc-ed into the host verbatim.
 *
 * Files live under ~/.claude/claudectl on the host.
 */
object PermissionHook {
  /**
   * "$HOME" is quoted so a home path with spaces stays one shell word; the rest of the path needs
   * no quoting.
   */
  private const val DIR = "\"\$HOME\"/.claude/claudectl"
  const val BRIEF_SUBDIR = ".claude/claudectl/brief"

  private const val HOOKS_DIR = "$DIR/hooks"
  private const val BRIEF_DIR = "\"\$HOME\"/$BRIEF_SUBDIR"

  /** Marker that opens each agent's section in [readCommand]'s output, e.g. "@@<id>". */
  private const val MARKER = "@@"

  /**
   * Declaration order is the preference order: parseProbe returns the first entry the host
   * reports.
   */
  enum class Interpreter(val binary: String, val fileName: String) {
    NODE("node", "gate.js"),
    PYTHON("python3", "gate.py"),
    ;

    /** The exact command string written into settings.json. */
    val command: String get() = "$binary \\\"\$HOME/.claude/claudectl/hooks/$fileName\\\""
  }

  data class HostFiles(
    val planJson: String? = null,
    val stopJson: String? = null,
    val eventsTotal: Int = 0,
    val eventLines: List<String> = emptyList(),
  )

  /** Ask a host which interpreter it can run the gate under; prints "@<binary>" per installed one. */
  const val PROBE_COMMAND: String = "node --version >/dev/null 2>&1 && echo @" +
    "node; python3 --version >/dev/null 2>&1 && echo @" +
    "python3; true"

  /** The number of event lines read back for the live view. */
  const val EVENT_TAIL_LINES = 200

  /** Command timeout (seconds) claudectl writes into settings.json entries. */
  const val HOOK_TIMEOUT_SECONDS = 10

  /**
   * The gate body for [interpreter], read from the classpath resource
   * /claudectl/<fileName>.
   */
  fun script(interpreter: Interpreter): String {
    val resource = "/claudectl/${interpreter.fileName}"
    val stream = PermissionHook::class.java.getResourceAsStream(resource)
      ?: error("missing resource for ${interpreter.fileName}")
    // Trimming the trailing newline lets installCommand put the heredoc terminator on a line of
    // its own right after the script's last line.
    return stream.bufferedReader().use { it.readText().trimEnd() }
  }

  /**
   * Parse a probe result. Returns the preferred interpreter (node over python3,
   * matching the script order), or null when the host has neither.
   */
  fun parseProbe(stdout: String): Interpreter? {
    // Trimming drops stray spaces or carriage returns so "@node\r" still counts.
    val seen = stdout.lineSequence().map { it.trim() }.toSet()
    return Interpreter.entries.firstOrNull { "@${it.binary}" in seen }
  }

  /**
   * Install commands for [interpreter]: create the directories, write the gate
   * through a heredoc and make it executable.
   */
  fun installCommand(interpreter: Interpreter): String =
    buildString {
      append("mkdir -p ").append(HOOKS_DIR).append(' ').append(BRIEF_DIR).append(" && ")
      // The quoted delimiter stops the shell expanding $ or backticks inside the script; the
      // script must not contain a line reading exactly CLAUDECTL_GATE.
      append("cat > ").append(HOOKS_DIR).append('/').append(interpreter.fileName)
        .append(" <<'CLAUDECTL_GATE'\n")
      append(script(interpreter))
      append("\nCLAUDECTL_GATE\n")
      // This runs after a newline, not after &&, so it still runs when mkdir or cat fails.
      append("chmod 700 ").append(HOOKS_DIR).append('/').append(interpreter.fileName)
    }

  /**
   * The `hooks` JSON fragment to splice into settings.json for [interpreter].
   * A bare fragment, not a whole file: the caller has to merge it with whatever
   * settings.json already holds.
   */
  fun settingsSection(interpreter: Interpreter): String {
    val hook = """{"type":"command","command":"${interpreter.command}","timeout":$HOOK_TIMEOUT_SECONDS}"""
    // An empty matcher applies the hook to every tool.
    val entry = """[{"matcher":"","hooks":[${hook}]}]"""
    return """"hooks":{"PreToolUse":$entry,"PostToolUse":$entry,"Stop":$entry}"""
  }

  /** Write [agentId]'s brief sidecar files (deny rules and stop list), atomically. */
  fun writeBriefCommand(agentId: String, rulesText: String, stopText: String): String {
    val id = safe(agentId)
    return buildString {
      append("mkdir -p ").append(BRIEF_DIR).append(" && ")
      // Chained with &&, so the stop list is not written if writing the rules fails.
      append(atomicWrite("$BRIEF_DIR/$id.rules", rulesText)).append(" && ")
      append(atomicWrite("$BRIEF_DIR/$id.stoplist", stopText))
    }
  }

  /** Write only [agentId]'s deny-rules file, leaving its stop list untouched. */
  fun writeRulesCommand(agentId: String, rulesText: String): String {
    val id = safe(agentId)
    return "mkdir -p $BRIEF_DIR && " + atomicWrite("$BRIEF_DIR/$id.rules", rulesText)
  }

  /** Replace deny rules with an explicit empty file rather than deleting it. */
  fun clearRulesCommand(agentId: String): String = writeRulesCommand(agentId, "")

  /** Wipe every sidecar file for [agentId]. */
  fun removeBriefCommand(agentId: String): String = "rm -f $BRIEF_DIR/${safe(agentId)}.*"

  /** Drop sidecar files belonging to no agent in [keepAgentIds]. */
  fun pruneCommand(keepAgentIds: Collection<String>): String {
    // Ids failing SAFE_ID are dropped, so their files are pruned too; an empty collection removes
    // every file in the directory.
    val keep = keepAgentIds.filter { SAFE_ID.matches(it) }.joinToString(" ")
    // Example: "a1.plan.json" reduces to "a1", which matches when " $keep " contains " a1 ".
    return "d=$BRIEF_DIR; [ -d \"\$d\" ] || exit 0; " +
      "for f in \"\$d\"/*; do [ -e \"\$f\" ] || continue; b=\${f##*/}; b=\${b%%.*}; " +
      "case \" $keep \" in *\" \$b \"*) ;; *) rm -f \"\$f\";; esac; done"
  }

  /**
   * One round-trip that reads every handled agent's plan and the tail of its
   * event log. Sections are framed with @@<id>, @plan/@stop and @events <total>,
   * so [parseBatch] can demultiplex the stdout.
   */
  fun readCommand(agentIds: Collection<String>): String? {
    // Unlike safe(), invalid ids are skipped silently rather than throwing.
    val ids = agentIds.filter { SAFE_ID.matches(it) }
    if (ids.isEmpty()) return null
    val list = ids.joinToString(" ") { "'$it'" }
    return buildString {
      append("d=$BRIEF_DIR; ")
      append("for i in $list; do ")
      append("echo \"$MARKER\$i\"; ")
      // The extra echo ends a file lacking a final newline, so the next marker starts its own
      // line.
      append("f=\"\$d/\$i.plan.json\"; if [ -f \"\$f\" ]; then echo '@plan'; cat \"\$f\"; echo; fi; ")
      append("f=\"\$d/\$i.stop.json\"; if [ -f \"\$f\" ]; then echo '@stop'; cat \"\$f\"; echo; fi; ")
      append("f=\"\$d/\$i.events.jsonl\"; if [ -f \"\$f\" ]; then ")
      // wc -l gives the full line count, which may exceed the EVENT_TAIL_LINES lines sent; tr
      // strips wc's padding.
      append("echo \"@events \$(wc -l < \"\$f\" | tr -d ' ')\"; ")
      append("tail -n $EVENT_TAIL_LINES \"\$f\"; fi; ")
      append("done")
    }
  }

  /** Demultiplex [readCommand]'s stdout into per-agent files. */
  fun parseBatch(stdout: String): Map<String, HostFiles> {
    // Keeps agents in the order they appear in the output.
    val result = LinkedHashMap<String, HostFiles>()
    var current: String? = null
    var section = ""
    var plan = StringBuilder()
    var stop = StringBuilder()
    var total = 0
    var events = mutableListOf<String>()

    fun flush() {
      val id = current ?: return
      result[id] = HostFiles(
        planJson = plan.toString().takeIf { it.isNotBlank() },
        stopJson = stop.toString().takeIf { it.isNotBlank() },
        eventsTotal = total,
        eventLines = events.toList(),
      )
      plan = StringBuilder()
      stop = StringBuilder()
      total = 0
      events = mutableListOf()
      section = ""
    }

    for (line in stdout.lineSequence()) {
      when {
        // Checked first, so any line starting with "@@" opens a new agent, even inside file
        // content.
        line.startsWith(MARKER) -> {
          flush()
          current = line.removePrefix(MARKER).trim()
        }
        // Output before the first marker is ignored.
        current == null -> continue
        line == "@plan" -> section = "plan"
        line == "@stop" -> section = "stop"
        line.startsWith("@events") -> {
          section = "events"
          // A missing or non-numeric count becomes 0.
          total = line.removePrefix("@events").trim().toIntOrNull() ?: 0
        }
        section == "plan" -> plan.append(line).append('\n')
        section == "stop" -> stop.append(line).append('\n')
        // Blank lines are dropped from events but kept in plan and stop text.
        section == "events" && line.isNotBlank() -> events.add(line)
      }
    }
    // The last agent has no following marker to flush it.
    flush()
    return result
  }

  // Agent ids are interpolated into shell pipelines, so they must not be able
  // to carry metacharacters.
  private val SAFE_ID = Regex("[A-Za-z0-9_-]{1,64}")

  private fun safe(agentId: String): String {
    require(SAFE_ID.matches(agentId)) { "unsafe agent id: $agentId" }
    return agentId
  }

  /**
   * Example: text "" writes a file holding one newline. The rename replaces the target whole, so
   * readers never see a partial file.
   */
  private fun atomicWrite(path: String, text: String): String =
    "printf '%s\\n' ${ShellQuoting.singleQuote(text)} > $path.part && mv -f $path.part $path"
}
