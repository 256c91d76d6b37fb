package pro.zalvidor.claudectl.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import pro.zalvidor.claudectl.domain.Profile

/** The profiles from [upstream], with a missing list read as an empty one. */
class ProfileListFlow(private val upstream: Flow<List<Profile>?>) : Flow<List<Profile>> {
    override suspend fun collect(collector: FlowCollector<List<Profile>>) {
        // Emissions keep their order; nulls become empty lists, so downstream never receives null.
        upstream.collect(ProfileListCollector(collector))
    }
}
