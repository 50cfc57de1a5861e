package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.ModelUpdateReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Is itself a CoroutineScope; checkingForUpdates shows whether an update check runs and why.
 */
interface ApplicationManager : CoroutineScope {
  /**
   * State of application updates
   */
  val checkingForUpdates: StateFlow<CheckingForUpdatesStatus>

  /**
   * Schedule a reload of the list of displayed applications
   * @param [reason] tells the api implementation why a refresh is required
   */
  suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason)
}
