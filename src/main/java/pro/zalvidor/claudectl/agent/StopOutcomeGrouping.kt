package pro.zalvidor.claudectl.agent

/**
 * Each outcome is its own key, so eachCount() gives how many times each outcome occurred.
 */
internal class StopOutcomeGrouping(
    private val source: Iterable<StopOutcome>,
) : Grouping<StopOutcome, StopOutcome> {
    override fun sourceIterator(): Iterator<StopOutcome> = source.iterator()

    override fun keyOf(element: StopOutcome): StopOutcome = element
}
