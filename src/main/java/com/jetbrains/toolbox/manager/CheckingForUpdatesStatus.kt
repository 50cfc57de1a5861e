/*
 * Records whether an update check is running, plus an optional ModelUpdateReason that is null by
 * default.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.ModelUpdateReason

data class CheckingForUpdatesStatus(
  val running: Boolean,
  val reason: ModelUpdateReason? = null
)
