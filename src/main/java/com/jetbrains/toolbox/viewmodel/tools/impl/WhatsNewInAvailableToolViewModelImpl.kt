/*
 * Builds and drives the state behind a "what's new" view for one available tool build, and runs
 * its install and cancel actions. The factory turns the available build, the matching
 * installed-tool entry and the current translations into one UI state flow. It passes that flow to
 * the private constructor along with the managers the actions need. install and cancelInstallation
 * start coroutines in the shared scope, and error snackbars are posted from that same scope.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.withHandler
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallFooterViewState
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class WhatsNewInAvailableToolViewModelImpl private constructor(
  private val distributionId: DistributionId,
  override val state: StateFlow<WhatsNewInAvailableToolUiState?>,
  private val availableToolBuild: StateFlow<AvailableToolBuild?>,
  private val toolStateManager: ToolStateManager,
  private val uiLicenseAgreementManager: UILicenseAgreementManager,
  private val snackbarManager: SnackbarManager,
  private val toolInstallationDialog: ToolInstallationDialog,
  private val i18n: StateFlow<I18n>,
  private val scope: CoroutineScope
) : WhatsNewInAvailableToolViewModel {

  companion object {

    /**
     * Suspends while stateIn(scope) waits for the first available-build value, so the returned
     * view model always has a current build snapshot.
     */
    suspend fun create(
      distributionId: DistributionId,
      toolStateManager: ToolStateManager,
      uiLicenseAgreementManager: UILicenseAgreementManager,
      snackbarManager: SnackbarManager,
      toolInstallationDialog: ToolInstallationDialog,
      i18nState: StateFlow<I18n>,
      scope: CoroutineScope
    ): WhatsNewInAvailableToolViewModelImpl {
      val availableToolBuild =
        toolStateManager.getAvailableToolBuild(
          distributionId.toolId,
          distributionId.versionName,
          distributionId.buildNumber
        ).stateIn(scope)
      val installedTool = toolStateManager.getInstalledTool(
        distributionId.toolId,
        distributionId.versionName,
        distributionId.buildNumber
      )

      // The state is recomputed whenever the build, the installed entry or the translations
      // change.
      val state = combineStates(availableToolBuild, installedTool, i18nState) { availableToolBuild, toolEntry, i18n ->
        createState(distributionId, i18nState, availableToolBuild, toolEntry, i18n)
      }

      return WhatsNewInAvailableToolViewModelImpl(
        distributionId,
        state,
        availableToolBuild,
        toolStateManager,
        uiLicenseAgreementManager,
        snackbarManager,
        toolInstallationDialog,
        i18nState,
        scope
      )
    }

    /**
     * Returns null when no available build matches; otherwise the footer depends on install
     * status. For example, if the tool is installed, the footer is null. If toolEntry is null, the
     * footer still shows Install, with a null channel and null progress.
     */
    private fun createState(
      distributionId: DistributionId,
      i18nState: StateFlow<I18n>,
      availableToolBuild: AvailableToolBuild?,
      toolEntry: Pair<ChannelId, ToolDescription>?,
      i18n: I18n
    ): WhatsNewInAvailableToolUiState? {
      if (availableToolBuild == null) {
        Logger.warn("Couldn't find available distribution($distributionId)")
        return null
      }

      val channelId = toolEntry?.first
      val toolState = toolEntry?.second?.state
      // A missing entry or state counts as not installed, so the install footer is shown.
      val isInstalled = toolState?.isInstalled ?: false

      val footer = if (!isInstalled) {
        // Progress info exists only when a tool state is known. The progress view model is built
        // only while that state is Updating.
        val installProgressViewState = toolState?.run {
          val title = displayNameStateFlow(i18n)
          val progressState = (this as? ToolDescription.State.Updating)?.progressState
          val actionProgressViewModel =
            progressState?.let { ActionProgressViewModelImpl(progressState, i18nState) }

          InstallProgressViewState(title, actionProgressViewModel)
        }

        ToolInstallFooterViewState(i18n.tr("Install"), distributionId, channelId, installProgressViewState)
      } else {
        null
      }

      return WhatsNewInAvailableToolUiState(
        availableToolBuild.displayName,
        distributionId,
        channelId,
        availableToolBuild.whatsNew,
        footer
      )
    }
  }

  override fun install() {
    // Takes the build snapshot on the caller's thread, before launching, so later flow changes do
    // not affect this attempt.
    val build = availableToolBuild.value

    scope.launch {
      // Non-fatal environment errors are reported as a snackbar, everything else is rethrown
      withHandler(::notifyError) {
        if (build == null) return@launch

        // Each gate stops the attempt silently when it yields false: the dialog fed by canInstall
        // first, then license acceptance. Only then is install called.
        toolInstallationDialog.showDialog(
          toolStateManager.canInstall(
            distributionId.toolId,
            distributionId.versionName,
            distributionId.buildNumber
          )
        ) || return@launch

        uiLicenseAgreementManager.acceptLicenseAgreement(build.toolName,
          build.licenseAgreement) || return@launch

        toolStateManager.install(distributionId.toolId,
          distributionId.versionName,
          distributionId.buildNumber,
          false)
      }
    }
  }

  /**
   * Fire-and-forget: failures are not routed through notifyError here.
   */
  override fun cancelInstallation(channelId: ChannelId) {
    scope.launch {
      toolStateManager.cancelInstallOrUpdate(channelId)
    }
  }

  /**
   * Called from the error handler. It launches its own coroutine, so it can be invoked
   * synchronously.
   */
  private fun notifyError(error: EnvironmentError) {
    scope.launch {
      // Reads the i18n value at the moment the error is reported, so the message uses the current
      // language.
      val notification = snackbarManager.inAppNotification(localize(error.localized, i18n.value))

      snackbarManager.showSnackbar(notification)
    }
  }
}
