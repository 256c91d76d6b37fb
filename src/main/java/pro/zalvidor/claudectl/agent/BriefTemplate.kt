/*
 * Four preset briefs, each a goal, a done criterion and a final action; toBrief copies them into a
 * new SessionBrief.
 */
package pro.zalvidor.claudectl.agent

/** Готовые шаблоны для самого частого. Просто быстрый старт — сам по себе ничего не запускает. */
enum class BriefTemplate(
    val goal: String,
    val doneCriteria: String,
    val finalAction: FinalAction,
) {
    /**
     * The two templates whose criteria say nothing is changed end with REPORT alone, while
     * FIX_TESTS and UPDATE_DEPENDENCIES end with REPORT_AND_COMMIT.
     */
    EXPLORE_AND_PLAN(
        goal = "Разобраться в проекте и предложить план работ",
        doneCriteria = "Есть план с перечнем шагов и рисков; ничего не изменено",
        finalAction = FinalAction.REPORT,
    ),
    FIX_TESTS(
        goal = "Починить упавшие тесты",
        doneCriteria = "Тесты проходят локально; причина падения описана",
        finalAction = FinalAction.REPORT_AND_COMMIT,
    ),
    REVIEW_CHANGES(
        goal = "Сделать ревью текущих изменений",
        doneCriteria = "Замечания перечислены по файлам с указанием строк; код не изменён",
        finalAction = FinalAction.REPORT,
    ),
    UPDATE_DEPENDENCIES(
        goal = "Обновить зависимости до актуальных версий",
        doneCriteria = "Зависимости обновлены, сборка и тесты проходят",
        finalAction = FinalAction.REPORT_AND_COMMIT,
    );

    /**
     * Each call builds a fresh SessionBrief from only these three values, so other SessionBrief
     * parameters keep their defaults.
     */
    fun toBrief(): SessionBrief = SessionBrief(
        goal = goal,
        doneCriteria = doneCriteria,
        finalAction = finalAction,
    )
}
