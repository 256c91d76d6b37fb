/*
 * Builds the first prompt for a new agent from a SessionBrief as one markdown string, in a fixed
 * order: goal, optional boundaries, optional done criteria, final step, work order and rules. Both
 * constants are shared with other code: REPORT_FILE is named in the final-step text, and
 * PERMISSIONS_FENCE labels the example block that BriefPlan.lastPermissionsBlock later finds in
 * the plan the agent returns.
 */
package pro.zalvidor.claudectl.agent

/**
 * Renders a [SessionBrief] into the initial prompt handed to a freshly launched
 * agent: goal, boundaries, done criteria, the final step, the work order and the
 * rules about permissions.
 */
object BriefPreamble {

    /** Path, relative to the session root, the agent writes its report to. */
    const val REPORT_FILE = "CLAUDECTL_REPORT.md"

    /** Info string of the fenced block the agent rewrites into its plan. */
    const val PERMISSIONS_FENCE = "claudectl-permissions"

    fun render(brief: SessionBrief): String = buildString {
        appendLine("# Задание на сессию")
        appendLine()
        appendLine("## Цель")
        appendLine(brief.goal.trim())

        // Blank entries are removed before the emptiness check, so a list holding only blank
        // strings emits no heading at all.
        val boundaries = brief.boundaries.filter { it.isNotBlank() }
        if (boundaries.isNotEmpty()) {
            appendLine()
            appendLine("## Границы (не нарушать ни при каких обстоятельствах)")
            for (item in boundaries) appendLine("- ${item.trim()}")
        }

        // A blank doneCriteria skips the whole section, heading included.
        if (brief.doneCriteria.isNotBlank()) {
            appendLine()
            appendLine("## Критерий готовности")
            appendLine(brief.doneCriteria.trim())
        }

        appendLine()
        appendLine("## Финал")
        // Each FinalAction case gives one sentence. REPORT and REPORT_AND_COMMIT both name
        // REPORT_FILE, so renaming the constant changes what the agent is told to write.
        appendLine(
            when (brief.finalAction) {
                FinalAction.REPORT ->
                    "Когда критерий выполнен, запиши отчёт в файл `$REPORT_FILE` в корне " +
                        "рабочего каталога (что сделано, что не удалось, что проверить человеку) " +
                        "и остановись."

                FinalAction.REPORT_AND_COMMIT ->
                    "Когда критерий выполнен, запиши отчёт в файл `$REPORT_FILE` в корне " +
                        "рабочего каталога, сделай коммит с осмысленным сообщением и остановись. " +
                        "Никогда не делай push."

                FinalAction.JUST_STOP -> "Когда критерий выполнен, коротко подведи итог и остановись."
            },
        )

        appendLine()
        appendLine("## Порядок работы")
        // The plan phase and its permissions block are only requested when skipPlan is false;
        // otherwise the agent starts at once and no fence is shown.
        if (!brief.skipPlan) {
            appendLine(
                "1. Сначала разведка в режиме плана: прочитай, что нужно, и составь план. " +
                    "Закончи текст плана блоком в формате ниже — по одному правилу разрешений " +
                    "Claude Code в строке, только те инструменты и команды, которые действительно " +
                    "нужны для плана, как можно уже (`Bash(npm test:*)`, а не `Bash(*)`; " +
                    "`Edit(src/**)`, а не `Edit`):",
            )
            appendLine()
            // This opener must match the regex in BriefPlan: three backticks, then
            // PERMISSIONS_FENCE and nothing else on the line. If the agent copies the example
            // unchanged, its two lines are parsed as requested rules.
            appendLine("```$PERMISSIONS_FENCE")
            appendLine("Bash(npm test:*)")
            appendLine("Edit(src/**)")
            appendLine("```")
            appendLine()
            appendLine("2. Затем вызови ExitPlanMode с этим планом и жди утверждения.")
            appendLine("3. Работай в рамках выданных прав.")
        } else {
            appendLine("1. Приступай сразу, без фазы плана.")
        }

        appendLine()
        // The rules section is always emitted, whether or not the plan phase was skipped.
        appendLine("## Правила")
        appendLine(
            "- Отказ в праве на инструмент (сообщение от claudectl gate) — не ошибка, которую " +
                "нужно обойти: не ищи другой способ сделать то же самое, а спроси пользователя " +
                "или измени план.",
        )
        appendLine(
            "- Права выдаёт человек. Не проси `bypassPermissions` и не меняй режим разрешений сам.",
        )
        appendLine(
            "- Не делай push и не трогай то, что названо границей, даже если это кажется полезным.",
        )
    }
}
