package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason

// True unless a user-requested refresh is still running.
internal fun isNotUserRequestRefreshing(status: ApplicationsRefreshStatus): Boolean =
  status !is ApplicationsRefreshStatus.Refreshing || status.reason !is ModelUpdateReason.USER_REQUEST
