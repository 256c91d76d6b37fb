package pro.zalvidor.claudectl.ui

import kotlinx.coroutines.flow.FlowCollector
import pro.zalvidor.claudectl.domain.Profile

/** Forwards each profile list downstream, replacing a missing list with an empty one. */
internal class ProfileListCollector(
    private val downstream: FlowCollector<List<Profile>>,
) : FlowCollector<List<Profile>?> {
    override suspend fun emit(value: List<Profile>?) {
        // Null maps to emptyList(); a non-null list passes through as the same instance.
        downstream.emit(value ?: emptyList())
    }
}
