/*
 * Implements the self-update view model with a fixed state: the flow holds one snapshot with no
 * update available, running or downloaded, and calls that would pick or start an update throw.
 */
package com.jetbrains.toolbox.viewmodel.selfUpdate.remote

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import kotlinx.coroutines.flow.StateFlow

class RemoteSelfUpdateViewModel : SelfUpdateViewModel {

  /**
   * Nothing in this class replaces this snapshot, so collectors only ever see these values.
   */
  override val state: StateFlow<SelfUpdateViewState> = SingleStateFlow(
    SelfUpdateViewState(
      updateRunning = false,
      updateAvailable = false,
      downloadingProgress = null,
      updateDownloaded = false,
      directoryIsNotWritable = false,
      version = "",
      nameAndVersion = "",
      whatsNew = null,
      updateToOptions = emptyList(),
      selectedUpdateToOption = InstalledToolSettingsViewState.UpdateOption(-1, "", "", false, false),
      activeConnectionsCount = 0,
      nonIdleTools = emptyList(),
      viewStateLoading = false
    )
  )

  /**
   * No release notes are offered here, so callers get null and must handle it.
   */
  override suspend fun getWhatsNewInCurrentBuild(): WhatsNew? = null

  override fun changeUpdateTo(option: InstalledToolSettingsViewState.UpdateOption) = methodIsNotSupported()

  /**
   * Returning Nothing lets this serve as the body of the overrides above and below; error() throws
   * IllegalStateException with the given message.
   */
  private fun methodIsNotSupported(): Nothing {
    error("method is not supported")
  }

  override fun update(force: Boolean) = methodIsNotSupported()
}
