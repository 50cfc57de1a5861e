/*
 * Builds the view model behind the settings, about and update footer of one installed tool
 * channel, and turns user edits into channel changes. Its state is recombined from the i18n,
 * available-tools, tool-model and locked-settings flows, so any change in one of them rebuilds the
 * whole view state through buildState. Setting handlers pass a Channel-to-Channel transform to
 * changeCurrentChannelSettings, which hands it to the ToolManager. VM-option actions first go
 * through performActionOnVmOptions, which checks that the options file exists before the action
 * runs.
 */
package com.jetbrains.toolbox.viewmodel.tools.local

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJSettingsUpdater
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.getIntellij
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.plugins.getIntelliJConfigDirectory
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.intellij.vmoptions.getVmoptionsPath
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.shell.model.ShellLauncherChannelExtension
import com.jetbrains.toolbox.shell.model.getShellLauncherName
import com.jetbrains.toolbox.shell.model.shellLauncher
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.util.getPresentablePath
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.progress.local.LocalActionProgressViewModel
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.toToolLink
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolAboutViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.jetbrains.toolbox.i18n.gettext.I18n
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Serves a single channel identified by channelId. Every lookup reads the current ToolManager
 * model by that id, so the handlers act on whatever the model holds at call time.
 */
class LocalInstalledToolMetaViewModel(
  private val channelId: ChannelId,
  private val availableTools: StateFlow<AvailableTools>,
  private val toolManager: ToolManager,
  lockedSettingsProvider: LockedSettingsProvider,
  private val osIntegrationManager: OSIntegrationManager,
  private val snackbarManager: SnackbarManager,
  private val vmOptionsSynchronizer: VmOptionsSynchronizer,
  private val intellijConfigDirectoriesPathResolver: IntellijDirectoriesPathResolver,
  private val intelliJSettingsUpdater: IntelliJSettingsUpdater,
  private val i18n: StateFlow<I18n>,
  private val filesystem: FileSystem,
  private val splitModeHelper: IntelliJSplitModeHelper,
  private val os: OS.Type,
  private val coroutineScope: CoroutineScope
) : InstalledToolMetaViewModel {

  /**
   * Whenever any of the four inputs emits, buildState runs again with the latest values of all
   * four. buildState throws if the channel is missing from the model or its tool is not an
   * InstalledTool.
   */
  override val state: StateFlow<InstalledToolMetaViewState> =
    combineStates(
      i18n, availableTools, toolManager.model, lockedSettingsProvider.lockedSettings
    ) { i18n, availableTool, model, lockedSettings ->
      buildState(i18n, availableTool, model, lockedSettings)
    }

  /**
   * Flips the channel's autoUpdate flag. A lock on this setting only appears in the view state and
   * is not checked here.
   */
  override fun onInstallUpdatesAutomatically(value: Boolean) = changeCurrentChannelSettings {
    it.copy(autoUpdate = value)
  }

  /**
   * Receives a quality order, not a list index, matching the qualityOrder given to each update
   * option in buildState.
   */
  override fun onSelectedUpdateToOption(value: Int) {
    // Does nothing if the channel has already left the model.
    val channelState = toolManager.model.value[channelId] ?: return
    // Gathers the quality of every available version of this tool; this is empty when the tool is
    // absent from the catalogue.
    val selectedQuality = availableTools.value.tools[channelState.tool.toolId]?.versions?.map {
      it.version.quality
    } ?: emptyList()

    changeCurrentChannelSettings {
      val updateFilter = it.updateFilter
      // first throws NoSuchElementException when no available version has this order. That happens
      // inside the block given to changeCurrentChannelSettings.
      val quality = selectedQuality.first { it.order == value }
      // Clears updateFilterIsDefault so the chosen quality counts as an explicit user choice.
      it.copy(updateFilter = updateFilter.copy(quality = quality), updateFilterIsDefault = false)
    }
  }

  override fun onCustomNameChanged(value: String?) = changeCurrentChannelSettings { it.copy(customName = value) }

  override fun onRunAsAdministratorValueChanged(value: Boolean) = changeCurrentChannelSettings {
    it.copy(runAsAdministrator = value)
  }

  /**
   * Leaves the rewrite of the channel to splitModeHelper.
   */
  override fun onRunInSplitModeValueChanged(value: Boolean) {
    changeCurrentChannelSettings { splitModeHelper.setSplitModeState(it, newValue = value) }
  }

  /**
   * Keeps at most one shell-launcher extension. An existing one is swapped for a new instance,
   * otherwise one is appended; the name goes through nullIfEmpty in both cases.
   */
  override fun onShellScriptNameChanged(value: String) {
    changeCurrentChannelSettings { channel ->
      if (channel.extensions.any { it is ShellLauncherChannelExtension }) {
        channel.copy(extensions = channel.extensions.map { extension ->
          if (extension is ShellLauncherChannelExtension) {
            // The cast gives the if branch the ChannelExtension type, so the mapped list keeps the
            // extensions' element type.
            @Suppress("USELESS_CAST")
            ShellLauncherChannelExtension(name = value.nullIfEmpty) as ChannelExtension
          }
          else {
            extension
          }
        })
      }
      else {
        channel.copy(
          extensions = channel.extensions + ShellLauncherChannelExtension(value.nullIfEmpty)
        )
      }
    }
  }

  /**
   * Runs on coroutineScope, so the caller does not wait. If the vmoptions file cannot be found, a
   * snackbar is shown and neither the files nor the channel are changed.
   */
  override fun onIntellijSettingsChanged(value: InstalledToolSettingsViewState.IntelliJSettings) {
    coroutineScope.launch {
      // Settings are written through the updater first, and only then mirrored into the channel's
      // IntelliJ extension. This way the stored channel values follow what was applied.
      performActionOnVmOptions { toolInstance, path ->
        intelliJSettingsUpdater.applySettings(
          toolInstance, value.useDefaultVmOptions, value.xmx, value.dataLocation.nullIfEmpty?.toPath())

        changeCurrentChannelSettings { channel ->
          channel.copy(extensions = channel.extensions.map {
            // Only IntelliJ extensions are rewritten; the dataLocation text is turned into a Path
            // with the same nullIfEmpty step as in the updater call.
            if (it is IntelliJChannelExtension) {
              it.copy(defaultVmOptionsLocation = value.useDefaultVmOptions,
                      xmx = value.xmx,
                      dataLocation = value.dataLocation.nullIfEmpty?.toPath())
            }
            else {
              it
            }
          })
        }
      }
    }
  }

  /**
   * true pins updates to the installed tool's majorVersion; false sets the version filter to null,
   * which clears the pin.
   */
  override fun onKeepUsingVersionToggle(value: Boolean) {
    val channel = toolManager.model.value[channelId] ?: return
    // Returns without change when the channel's tool is not an InstalledTool.
    val installedTool = channel.tool as? InstalledTool ?: return

    changeCurrentChannelSettings {
      it.copy(updateFilter = it.updateFilter.copy(version = if (value) installedTool.majorVersion else null))
    }
  }

  /**
   * Runs in coroutineScope's context. Once the editor is opened, a synchronization is requested so
   * the ToolManager can pick up the edited options.
   */
  override suspend fun openVmOptions(): Unit = withContext(coroutineScope.coroutineContext) {
    performActionOnVmOptions { _, path ->
      osIntegrationManager.editFile(path)
      vmOptionsSynchronizer.requestSynchronization(channelId)
    }
  }

  override fun resetAllSettings(): Unit = toolManager.resetSettings(channelId)

  override fun update(): Unit = toolManager.update(channelId)

  override fun cancelUpdate(): Unit = toolManager.cancelInstallOrUpdate(channelId)

  /**
   * Reads the build number from the update currently shown in the footer; returns when there is no
   * pending update.
   */
  override fun skipUpdate() {
    val build = state.value.updateFooter?.whatsNewInTool?.update?.distributionId?.buildNumber ?: return
    toolManager.skipUpdate(channelId, build)
  }

  override suspend fun canUninstall(): UninstallResult = toolManager.canUninstall(channelId)

  override fun uninstall() = toolManager.uninstall(channelId)

  /**
   * The logs directory is resolved in coroutineScope's context. A missing channel or a channel
   * without a tool instance counts as no log file.
   */
  override suspend fun logFileExists(): Boolean {
    val logsPath = withContext(coroutineScope.coroutineContext) { getLogsDirectory() } ?: return false
    return osIntegrationManager.toolLogFileExists(logsPath) != null
  }

  /**
   * Falls back to a "logs not found" snackbar when the directory cannot be resolved or
   * locateToolLogFile reports failure.
   */
  override fun showLogFiles() {
    coroutineScope.launch {
      getLogsDirectory()?.let {
        val success = osIntegrationManager.locateToolLogFile(it)
        if (success) return@launch
      }

      // Throws inside the launched coroutine if the channel has been removed in the meantime.
      val channelState = getOrThrow(toolManager.model.value, channelId)
      snackbarManager.showSnackbar(
        snackbarManager.toolLogsNotFound(channelState.channel.displayNameWithoutVersion(channelState.tool))
      )
    }
  }

  /**
   * Returns null when the channel is absent or cannot be turned into a ToolInstance.
   */
  private suspend fun getLogsDirectory(): Path? {
    val model = toolManager.model.value[channelId] ?: return null
    val instance = model.toToolInstanceOrNull() ?: return null
    return intellijConfigDirectoriesPathResolver.resolveLogsDirectoryPath(instance)
  }

  /**
   * Any Throwable from the ToolManager, including one thrown by the block, is logged as a warning
   * and not rethrown, so UI handlers never fail.
   */
  private fun changeCurrentChannelSettings(block: (Channel) -> Channel) {
    try {
      toolManager.changeChannelSettings(channelId, block)
    }
    catch (e: Throwable) {
      Logger.warn(e, "Unable to change current channel settings")
    }
  }

  /**
   * Shared guard for VM-option actions. It throws if the channel is missing or not installed, and
   * shows a snackbar and returns if the path is unknown or the file is absent. The action gets the
   * ToolInstance and the checked path.
   */
  private suspend fun performActionOnVmOptions(action: suspend (ToolInstance, Path) -> Unit) {
    val channelState = toolManager.model.value[channelId]
                       ?: error("Couldn't find meta for $channelId")
    val installedTool = channelState.tool as? InstalledTool ?: error("Tool in $channelId is not installed yet")
    val toolInstance = ToolInstance(channelState.channel, installedTool)
    val path = getVmoptionsPath(toolInstance)
    if (path == null) {
      snackbarManager.showSnackbar(
        snackbarManager.inAppNotification(
          i18n.value.tr("VMOptions file not found")
        )
      )
      return
    }

    if (!filesystem.exists(path)) {
      snackbarManager.showSnackbar(
        snackbarManager.inAppNotification(
          i18n.value.tr("File {{path}} doesn't exist", *arrayOf<Pair<String, String>>("path" to path.toString())))
      )
      return
    }

    action(toolInstance, path)
  }

  /**
   * Returns the channel's state or throws IllegalStateException naming the id.
   */
  private fun getOrThrow(model: Map<ChannelId, ChannelState>, channelId: ChannelId) =
    model[channelId] ?: error("Couldn't find meta for $channelId")

  // region State
  private fun buildState(
    i18n: I18n, availableTool: AvailableTools,
    model: Map<ChannelId, ChannelState>,
    lockedSettings: Collection<LockedSetting>): InstalledToolMetaViewState {

    // Throws when the channel is missing, so the combined state flow fails rather than emitting a
    // partial view.
    val channelState = getOrThrow(model, channelId)
    val channel = channelState.channel
    val tool = channelState.tool as? InstalledTool ?: error("Tool in $channelId is not installed yet")
    val buildId = tool.buildNumber
    val toolWithVersions = availableTool.tools[tool.toolId]
    // From here availableTool is the catalogue tool entry, which shadows the AvailableTools
    // parameter of the same name.
    val availableTool = toolWithVersions?.tool
    val availableVersions = toolWithVersions?.versions ?: emptyList()

    // Matches the installed build and version against the catalogue; both stay null when the tool
    // is not listed.
    val availableBuild = availableVersions.flatMap { it.builds }.firstOrNull { it.id == buildId }
    val availableVersion = availableVersions.firstOrNull { it.version.name == tool.versionName }?.version

    // The LinkedHashSet drops duplicate quality orders across versions.
    val availableQualitiesOrders = LinkedHashSet(availableVersions.map { it.version.quality }.map { it.order })
    val updateFilter = channel.updateFilter

    // Adds the channel's current quality so that the current choice counts toward the option
    // count. For example, versions with orders 1 and 1 plus a filter of 1 give the set {1}, which
    // is cleared below.
    availableQualitiesOrders.add(updateFilter.quality.order)
    // A single quality leaves nothing to choose from, so no options are offered
    if (availableQualitiesOrders.size <= 1) {
      availableQualitiesOrders.clear()
    }
    // Null when the channel has no IntelliJ extension, and then the IntelliJ settings section is
    // omitted.
    val intellijChannel = channel.getIntellij()
    val settingsViewState = InstalledToolSettingsViewState(
      channelId = channelId,
      installLocation = InstalledToolSettingsViewState.InstallLocation(
        path = channel.installationDirectory.toString(),
        presentablePath = channel.installationDirectory.getPresentablePath(),
        errorMessage = if (channelState.changeOptions.status == ChangeOptions.Status.DirectoryIsNotWritable) {
          // Shown only when the change status is DirectoryIsNotWritable; every other status gives
          // null.
          i18n.tr("The specified directory is not writable. Tool updates are disabled. [url]https://jb.gg/toolbox-app-tool-directory-permissions|Learn more[/url]")
        }
        else {
          null
        },
        isEditable = true
      ),
      updateMode = LockableValue(channel.autoUpdate, lockedSettings.contains(LockedSetting.InstallToolUpdatesAutomatically)),
      availableUpdateOptionValues = availableQualitiesOrders.sorted().mapNotNull { i ->
        availableVersions.map { it.version.quality }.firstOrNull { it.order == i }
      }.let { qualities ->
        qualities.mapIndexed { index, quality ->
          InstalledToolSettingsViewState.UpdateOption(
            qualityOrder = quality.order, name = i18n.tr(quality.name), description = i18n.tr(quality.description),
            isLastOption = index == qualities.size - 1
          )
        }
      },
      selectedUpdateOption = updateFilter.quality.order,
      shouldShowKeepUsingTool = updateFilter.version != null,
      keepUsingToolLabel = tool.majorVersion?.name,
      configurationSection = InstalledToolSettingsViewState.ConfigurationSection(
        customName = channel.customName,
        runAsAdministrator = channel.runAsAdministrator.takeIf { os == OS.Type.Windows },
        runInSplitMode = splitModeHelper.getSplitModeState(channelState),
        intellijSettings = intellijChannel?.let {
          // Empty strings stand in for a missing default Xmx or data location, so the view always
          // gets text.
          InstalledToolSettingsViewState.IntelliJSettings(
            guideLink = getIntelliJConfigDirectory(tool),
            useDefaultVmOptions = it.defaultVmOptionsLocation,
            xmx = it.xmx,
            defaultXmx = tool.intellijExtension?.defaultXmx ?: "",
            dataLocation = it.dataLocation?.toString() ?: "",
            dataLocationError = if (channel.installationDirectory.parent?.let { parent -> filesystem.isWritable(parent) } != true) i18n.tr("The specified directory is not writable") else null
          )
        },
        displayName = channel.displayNameWithoutVersion(tool),
        shellScript = tool.shellLauncher?.let {
          // Present only when the installed tool defines a shell launcher; the view gets the
          // channel's configured name and the tool's default name.
          InstalledToolSettingsViewState.ShellScript(
            name = channel.getShellLauncherName(),
            previewValue = it.name
          )
        }
      ),
      hasModifications = channelState.changeOptions.isReadyToApply
    )

    // Shared by the about page and the update footer. update is null when the change options hold
    // no update build.
    val whatsNewInToolViewState = InstalledToolViewState.WhatsNewInToolViewState(
      toolId = tool.toolId,
      name = availableTool?.name ?: tool.toolId,
      channelId = channelId,
      versionName = tool.versionName,
      buildNumber = buildId,
      update = channelState.changeOptions.update?.build?.let { InstalledToolViewState.UpdateItem.from(it, channelState.changeOptions.status) }
    )

    // The What's New block appears only when the catalogue has notes for the installed build or
    // the installed version.
    val aboutViewState = InstalledToolAboutViewState(
      toolId = tool.toolId,
      channelId = channelId,
      name = availableTool?.name ?: tool.toolId,
      icon = tool.icon,
      version = tool.versionName,
      build = buildId,
      links = availableTool?.productOverview?.additionalLinks?.map { it.toToolLink(tool.toolId, i18n) } ?: emptyList(),
      displaySuggestedUpdates = availableVersions.isNotEmpty(),
      whatsNew = whatsNewInToolViewState.takeIf { availableBuild?.whatsNew != null || availableVersion?.whatsNew != null }
    )

    // Because && binds tighter than ||, this is true when an update exists and either it is ready
    // to apply or the channel is busy with something other than uninstalling.
    val shouldDisplayUpdate = whatsNewInToolViewState.update?.let {
      it.isReadyToApply ||
      channelState !is ChannelState.Idle &&
      channelState !is ChannelState.Uninstalling
    } == true
    // Progress is shown only for active states other than refreshing, applying a configurator or
    // uninstalling; Idle never shows progress.
    val shouldDisplayNewProgress = channelState !is ChannelState.Idle &&
                                   channelState !is ChannelState.Refreshing &&
                                   channelState !is ChannelState.ApplyingConfigurator &&
                                   channelState !is ChannelState.Uninstalling

    // The title prefers the custom name; otherwise it joins the catalogue name (or the tool id)
    // and the version, such as "name 1.2".
    return InstalledToolMetaViewState(
      channelId = channelId,
      toolName = tool.toolId,
      buildNumber = buildId,
      title = channel.customName ?: "${availableTool?.name ?: tool.toolId} ${tool.versionName}",
      settings = settingsViewState,
      about = aboutViewState,
      updateFooter = whatsNewInToolViewState.update?.let {
        // The footer exists only while an update is known.
        ToolUpdateFooterViewState(
          whatsNewInTool = whatsNewInToolViewState,
          installProgress = InstallProgressViewState(
            displayName = channelState.displayNameStateFlow(i18n),
            actionProgress = (channelState as? ChannelState.Measurable)?.progress?.let {
              // Only Measurable states get a progress view model. this.i18n passes the live flow,
              // because the i18n parameter is a snapshot that shadows the field.
              LocalActionProgressViewModel(it, this.i18n)
            }
          ),
          shouldDisplayProgress = shouldDisplayNewProgress,
          whatsNewAvailable = it.whatsNew != null
        )
      },
      shouldDisplayFooterForVersion = shouldDisplayUpdate
    )
  }
// endregion
}
