package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import kotlinx.coroutines.flow.FlowCollector

class RefreshRequestMapCollector(private val downstream: FlowCollector<Boolean>) :
  FlowCollector<ApplicationsRefreshStatus> {
  // Emits true only while a refresh requested by the user is running.
  override suspend fun emit(value: ApplicationsRefreshStatus) {
    // Every status is mapped. Idle statuses and refreshes with any other reason emit false.
    downstream.emit((value as? ApplicationsRefreshStatus.Refreshing)?.reason is ModelUpdateReason.USER_REQUEST)
  }
}
