/*
 * Forwards to the wrapped collector only refresh statuses that finished or failed for a user
 * request, and silently drops all others, including refreshes still running.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import kotlinx.coroutines.flow.FlowCollector

// Passes on only the finished or failed refreshes that the user requested.
internal class TbeTestCommandExecutorCheckForUpdatesFilter<T : ApplicationsRefreshStatus>(
  private val downstream: FlowCollector<T>
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    val shouldEmit = when (value) {
      is ApplicationsRefreshStatus.FinishedSuccessfully -> value.reason is ModelUpdateReason.USER_REQUEST
      is ApplicationsRefreshStatus.Failed -> value.reason is ModelUpdateReason.USER_REQUEST
      else -> false
    }
    if (shouldEmit) downstream.emit(value)
  }
}
