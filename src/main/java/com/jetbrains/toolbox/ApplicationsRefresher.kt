package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/** Refreshes the tool lists (organisation settings, feed, plugins) and reports how the last refresh went. */
interface ApplicationsRefresher {
    val status: StateFlow<ApplicationsRefreshStatus>

    val isRefreshing: StateFlow<Boolean>

    suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason)
}
