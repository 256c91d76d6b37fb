package pro.zalvidor.claudectl.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Forwards the selected profile's rules, or an empty list when none is selected. */
internal suspend fun AppViewModel.emitRules(
    collector: FlowCollector<List<Any?>>,
    key: String?,
) {
    val source = key?.let { container.ruleRepository.observe(it) }
        ?: flowOf(emptyList())
    // emitAll returns only after the source completes, so this call waits on it.
    collector.emitAll(source)
}
