package pro.zalvidor.claudectl.ui

import kotlinx.coroutines.flow.FlowCollector

/** Forwards, for each list emission, whether the list is present and empty. */
internal class EmptyProfileListCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<List<*>?> {
    override suspend fun emit(value: List<*>?) {
        // For example: null gives false, [] gives true, and [a] gives false.
        downstream.emit(value != null && value.isEmpty())
    }
}
