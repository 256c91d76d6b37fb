package pro.zalvidor.claudectl.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits true when the upstream list is known and empty; a missing list counts as not empty. */
class EmptyProfileListFlow(private val upstream: Flow<List<*>?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A null emission yields false, so an unloaded list is not reported as empty.
        upstream.collect(EmptyProfileListCollector(collector))
    }
}
