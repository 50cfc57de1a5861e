package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import kotlinx.coroutines.flow.FlowCollector

// Passes on only the finished or failed refreshes that were caused by a login.
internal class TbeTestCommandExecutorAwaitJoinTbeFilter<T : ApplicationsRefreshStatus>(
  private val downstream: FlowCollector<T>
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Refreshing and any other status are dropped, so downstream sees only the outcome of a
    // login-caused refresh, whether it succeeded or failed.
    val shouldEmit = when (value) {
      is ApplicationsRefreshStatus.FinishedSuccessfully -> value.reason == ModelUpdateReason.LOGGED_IN
      is ApplicationsRefreshStatus.Failed -> value.reason == ModelUpdateReason.LOGGED_IN
      else -> false
    }
    if (shouldEmit) downstream.emit(value)
  }
}
