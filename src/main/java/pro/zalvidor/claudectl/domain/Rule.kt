package pro.zalvidor.claudectl.domain

/** Auto-approve allow/deny rule, scoped by [profileId]. */
data class Rule(
    val id: String,
    val profileId: String,
    val kind: RuleKind,
    val pattern: String,
    val builtIn: Boolean,
)
