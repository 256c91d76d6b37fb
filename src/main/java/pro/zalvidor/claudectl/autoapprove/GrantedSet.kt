package pro.zalvidor.claudectl.autoapprove

/**
 * The trusted ruleset  -  the rules deemed safe to automate. Insertion order is the
 * scan order.
 */
data class GrantedSet(val rules: List<ToolRule> = emptyList()) {

    val isEmpty: Boolean
        get() = rules.isEmpty()

    /** Add a rule. Duplicate adds are a no-op. */
    fun grant(rule: ToolRule): GrantedSet =
        if (rules.any { it.raw == rule.raw }) this else copy(rules = rules + rule)

    fun grantAll(more: Iterable<ToolRule>): GrantedSet =
        more.fold(this) { acc, rule -> acc.grant(rule) }

    fun revoke(raw: String): GrantedSet =
        copy(rules = rules.filterNot { it.raw == raw })

    fun contains(raw: String): Boolean = rules.any { it.raw == raw }

    /** The rule covering [invocation], or `null` when nothing does. */
    fun covering(invocation: ToolInvocation): ToolRule? =
        RuleMatcher.firstMatch(rules + IMPLICIT, invocation)

    /** The set as text: one rule per line, the implicit rules last. */
    fun fileText(): String =
        (rules + IMPLICIT).joinToString(separator = "\n") { it.raw }

    // Read-only tools are granted at every level. They are scanned after the
    // explicit rules, written out with them and skipped when parsing back.
    companion object {

        val IMPLICIT: List<ToolRule> =
            listOf("Read", "Grep", "Glob", "ToolSearch").map { ToolRule.parse(it)!! }

        /**
         * Parse the ledger text. Empty, implicit and duplicate lines are skipped;
         * unparseable lines are dropped.
         */
        fun parse(text: String): GrantedSet {
            val implicitRaw = IMPLICIT.map { it.raw }.toSet()
            val rules = text.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && it !in implicitRaw }
                .mapNotNull { ToolRule.parse(it) }
                .distinctBy { it.raw }
                .toList()
            return GrantedSet(rules)
        }

        /** The set implied by the verdicts left ticked. */
        fun fromVerdicts(ticked: Collection<Verdict>): GrantedSet =
            GrantedSet().grantAll(
                ticked.mapNotNull {
                    when (it) {
                        is Verdict.Granted -> it.rule
                        is Verdict.Wide    -> it.rule
                        is Verdict.Rejected -> null
                    }
                },
            )
    }
}
