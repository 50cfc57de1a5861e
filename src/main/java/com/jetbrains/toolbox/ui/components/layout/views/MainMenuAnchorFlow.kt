package com.jetbrains.toolbox.ui.components.layout.views

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A flow that emits, for each application refresh status of [source], whether
 * that status is [ApplicationsRefreshStatus.Refreshing].
 *
 * @param source The source flow of application refresh status
 */
class MainMenuAnchorFlow(
    private val source: Flow<ApplicationsRefreshStatus>
) : Flow<Boolean> {
    /**
     * Each collection starts a new collection of source and emits one value per status, repeated
     * values included.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect {
            collector.emit(it is ApplicationsRefreshStatus.Refreshing)
        }
    }
}
