/*
 * Drives refreshes for every given source by launching one coroutine per source in the supplied
 * scope; each coroutine keeps collecting until that scope is cancelled.
 */
package com.jetbrains.toolbox.manager.projects

import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.launch

@OptIn(FlowPreview::class)
class ProjectSourceUpdater(
    private val sources: List<ProjectSource<*>>,
    private val coroutineScope: CoroutineScope,
) {

    init {
        for (source in sources) {
            coroutineScope.launch {
                source.updateProjects(ProjectSourceUpdateReason.LOCAL_TOOLS_CHANGED)
                // Sampling forwards only the latest request in each period, so several requests
                // within one period cause a single refresh.
                source.updateRequest.sample(source.samplePeriod).collect {
                    source.updateProjects(it)
                }
            }
        }
    }
}
