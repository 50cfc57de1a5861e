package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/**
 * The feed as last loaded; null while a refresh runs.
 */
interface RemoteApplicationsAccess {
    val remoteFeed: StateFlow<RemoteFeed?>

    suspend fun updateRemoteFeed(reason: ModelUpdateReason? = null)
}
