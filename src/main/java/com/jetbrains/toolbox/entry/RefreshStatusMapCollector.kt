package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each [ApplicationsRefreshStatus] to whether it is a refresh requested by the user.
 */
class RefreshStatusMapCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Each upstream status produces exactly one emission, true or false.
        collector.emit((value as ApplicationsRefreshStatus).isUserAction())
    }

    /**
     * Only Refreshing with reason USER_REQUEST maps to true; other statuses, and refreshes for
     * other reasons, map to false.
     */
    private fun ApplicationsRefreshStatus.isUserAction() = this is ApplicationsRefreshStatus.Refreshing && reason is ModelUpdateReason.USER_REQUEST
}
