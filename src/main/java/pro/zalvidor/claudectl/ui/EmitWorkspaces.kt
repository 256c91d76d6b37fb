package pro.zalvidor.claudectl.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Forwards the selected profile's workspaces, or an empty list when none is selected. */
internal suspend fun AppViewModel.emitWorkspaces(
    collector: FlowCollector<List<Any?>>,
    key: String?,
) {
    // A null key yields a single empty list and completes, so downstream still gets a value.
    val source = key?.let { container.profileRepository.observeWorkspaces(it) }
        ?: flowOf(emptyList())
    collector.emitAll(source)
}
