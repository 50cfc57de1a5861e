/*
 * Holds the main menu's display state; only this module can construct it, and update checking
 * defaults to off.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState

data class MainMenuMetadata internal constructor(
  val appUpdates: SelfUpdateViewState,
  val overriddenAuthNotification: Boolean,
  val browserLogin: Boolean,
  val isCheckingForUpdate: Boolean = false,
)
