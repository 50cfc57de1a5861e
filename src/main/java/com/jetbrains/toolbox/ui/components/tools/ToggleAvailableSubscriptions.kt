/*
 * Flips the stored setting that controls whether available subscriptions are displayed. It then
 * logs the new value for this window as a usage statistic.
 */
package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.coroutines.flow.update

internal class ToggleAvailableSubscriptions(
  private val storageManager: StorageManager,
  private val statisticsManager: StatisticsManager,
  private val windowId: String
) {
  suspend operator fun invoke() {
    // The logged value comes from newState, so it is the flipped flag. Because update may rerun
    // this lambda when the state changes concurrently, the log call can run more than once.
    storageManager.storage.update { prevState ->
      prevState.copy(displayAvailableSubscriptions = !prevState.displayAvailableSubscriptions).also { newState ->
        statisticsManager.logger.log(
          Fus.States.UI.availableSubscriptions, newState.displayAvailableSubscriptions, windowId
        )
      }
    }
  }
}
