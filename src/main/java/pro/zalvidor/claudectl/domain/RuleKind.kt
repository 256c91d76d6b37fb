package pro.zalvidor.claudectl.domain

/** Auto-approve rule kind: allow a pattern or deny it. */
enum class RuleKind { ALLOW, DENY }
