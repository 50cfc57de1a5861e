/*
 * Turns each upstream refresh status into one Boolean, true only for a Refreshing status whose
 * reason is a user request, otherwise false.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RefreshStatusMapFlow(private val upstream: Flow<ApplicationsRefreshStatus>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(RefreshStatusMapCollector(collector))
    }
}
