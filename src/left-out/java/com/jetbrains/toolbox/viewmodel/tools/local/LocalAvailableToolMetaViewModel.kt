/*
 * Builds the view state for an available tool's detail page and handles its install, cancel and
 * explored actions. It watches the tool manager's model for the channel entry that matches this
 * tool's latest stable build, and combines that entry with the current translations into one
 * state. While no matching entry is idle or uninstalling, the state carries an install footer,
 * which also shows progress while the entry is in another running state. Install looks the build
 * up in the available tools and asks for licence acceptance in a coroutine on the given scope.
 * Only after acceptance does it install and record freshness.
 */
package com.jetbrains.toolbox.viewmodel.tools.local

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.Freshness
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.progress.local.LocalActionProgressViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallFooterViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolOverviewViewState
import com.jetbrains.toolbox.viewmodel.toToolLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.i18n.gettext.I18n

class LocalAvailableToolMetaViewModel(private val toolWithVersions: ToolWithVersions,
                                      private val availableTools: StateFlow<AvailableTools>,
                                      private val toolManager: ToolManager,
                                      private val uiLicenseAgreementManager: UILicenseAgreementManager,
                                      private val storageManager: StorageManager,
                                      i18nState: StateFlow<I18n>,
                                      private val scope: CoroutineScope) : AvailableToolMetaViewModel {


  override val toolVersionsViewModel =
    LocalToolVersionsViewModel(toolWithVersions, toolManager, availableTools, uiLicenseAgreementManager, i18nState, scope)

  /**
   * Picks the first model entry whose tool has this tool's application type and the build id of
   * the latest build of its stable version. It is null when nothing matches, which the state
   * treats as not installed.
   */
  private val toolInstanceEntry = mapState(toolManager.model) { model ->
    model.entries.find {
      it.value.tool.toolId == toolWithVersions.tool.applicationType &&
      it.value.tool.buildNumber == toolWithVersions.stableVersionWithBuilds.latestBuild.id
    }
  }

  override val state = combineStates(toolInstanceEntry, i18nState) { toolStatusEntry, i18n ->
    val toolID = toolWithVersions.tool.applicationType
    val title = toolWithVersions.tool.name
    val subtitle = toolWithVersions.stableVersionWithBuilds
    val latestBuild = subtitle.latestBuild
    val channelId = toolStatusEntry?.key
    val toolStatus = toolStatusEntry?.value
    // Only Idle or Uninstalling counts as installed. Any other state on the matching entry, such
    // as a running install, keeps the footer visible.
    val isInstalled = toolStatusEntry != null && (toolStatus is ChannelState.Idle || toolStatus is ChannelState.Uninstalling)

    // Without product overview links, falls back to a single homepage link built from the tool's
    // home URL.
    val additionalLinks = toolWithVersions.tool.productOverview?.additionalLinks
                          ?: listOf(ProductOverviewAdditionalLink("homepage",
                                                                  i18n.tr("{{appName}} homepage", "appName" to title),
                                                                  i18n.tr(toolWithVersions.tool.homeUrl)))

    val distributionId = DistributionId(toolID, subtitle.version.name, latestBuild.id)

    // With a product overview, its HTML description is preferred. If translating it gives null,
    // the plain description is used instead.
    val descriptionText = toolWithVersions.tool.productOverview?.let {
      i18n.tr(it.htmlDescription) ?: i18n.tr(toolWithVersions.tool.description)
    } ?: i18n.tr(toolWithVersions.tool.description)

    val overviewViewState = ToolOverviewViewState(applicationType = toolID,
                                                  descriptionText = descriptionText,
                                                  toolLinks = additionalLinks.map {
                                                    it.toToolLink(toolID, i18n)
                                                  },
                                                  releaseVersion = subtitle.version.name,
                                                  mainDistribution = distributionId)

    val tooInstallFooterViewState =
      if (!isInstalled) {
        val toolInstallProgress =
          if (toolStatus != null && toolStatus !is ChannelState.Refreshing && toolStatus !is ChannelState.ApplyingConfigurator) {
            // Only Measurable states that hold a progress value get a progress view model. Other
            // states show their display name alone.
            val toolActionProgress = if (toolStatus is ChannelState.Measurable) {
              toolStatus.progress?.let { progress ->
                LocalActionProgressViewModel(progress, i18nState)
              }
            }
            else {
              null
            }
            InstallProgressViewState(toolStatus.displayNameStateFlow(i18n), toolActionProgress)
          }
          else {
            null
          }

        // The app name joins title and version name. For example, a title "X" with version name
        // "1.2" gives appName "X 1.2".
        ToolInstallFooterViewState(installActionText = i18n.tr("Install {{appName}}", "appName" to "$title ${subtitle.version.name}"),
                                   distributionInfo = distributionId,
                                   installChannelId = channelId,
                                   installProgressViewState = toolInstallProgress)
      }
      else {
        null
      }
    AvailableToolMetaViewState(toolId = toolID,
                               title = title,
                               overview = overviewViewState,
                               tooInstallFooterViewState = tooInstallFooterViewState)
  }

  override fun install(distributionId: DistributionId) {
    // An unknown tool, version or build makes the call a no-op, and no licence prompt is shown.
    val toolBuild = availableTools.value.get(distributionId.toolId, distributionId.versionName, distributionId.buildNumber) ?: return
    scope.launch {
      // Suspends until the user answers. Installing and the freshness update happen only when the
      // licence is accepted.
      val accepted = uiLicenseAgreementManager.acceptLicenseAgreement(toolBuild.tool.name, toolBuild.tool.licenseAgreement)
      if (accepted) {
        toolManager.install(toolBuild)
        val tool = availableTools.value.tools[distributionId.toolId]
        // Reads the available tools again after installing. Freshness gets the launched date of
        // the tool's entry, or null if the entry or its date is missing.
        storageManager.setToolFreshness(distributionId.toolId, tool?.tool?.launched?.date, Freshness.Installed)
      }
    }
  }

  override fun cancelInstallation(channelId: ChannelId) {
    toolManager.cancelInstallOrUpdate(channelId)
  }

  /**
   * Marks this tool as explored, using the same launched-date lookup as install.
   */
  override fun explored() {
    val tool = availableTools.value.tools[toolWithVersions.tool.applicationType]
    storageManager.setToolFreshness(toolWithVersions.tool.applicationType, tool?.tool?.launched?.date, Freshness.Explored)
  }
}
