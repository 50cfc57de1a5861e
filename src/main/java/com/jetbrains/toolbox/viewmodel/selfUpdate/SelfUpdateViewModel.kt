package com.jetbrains.toolbox.viewmodel.selfUpdate

import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import kotlinx.coroutines.flow.StateFlow

/**
 * The program's own update: its state, what is new in the running build, and starting the update.
 */
interface SelfUpdateViewModel {
  val state: StateFlow<SelfUpdateViewState>

  suspend fun getWhatsNewInCurrentBuild(): WhatsNew?

  fun update(force: Boolean): UpdateResult

  fun changeUpdateTo(option: InstalledToolSettingsViewState.UpdateOption)

  enum class UpdateResult {
    Scheduled,
    HasBlockers,
    NothingToUpdate,
    UpdateAlreadyInProgress,
  }
}
