/*
 * Builds the installed tool page state from a tool's description and its settings. stateFlowFor
 * looks both up concurrently, then combines them with the advanced-directories flag and the
 * current I18n, rebuilding the whole page state on every change to any of the four. The footer and
 * the settings section come from two private helpers working on the same snapshot; the footer also
 * passes the I18n flow on to its progress view model.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.tools.ToolSettings
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.getDataLocation
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.toToolLink
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolAboutViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

/**
 * The page state of the installed tool on [channelId], from its description and its settings; null while either is
 * missing. The lookups run together in this scope; the result needs no scope of its own.
 */
internal suspend fun CoroutineScope.stateFlowFor(
    environmentDescriptorManager: EnvironmentDescriptorManager,
    i18nState: StateFlow<I18n>,
    advancedIDEDirectoryManagementEnabledFlow: StateFlow<Boolean>,
    toolStateManager: ToolStateManager,
    channelId: String,
    toolSettingsManager: ToolSettingsManager,
    enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
): StateFlow<InstalledToolMetaViewState?> {
    // Both lookups start before either is awaited, so they run concurrently; an exception in
    // either is rethrown by its await.
    val installedTool = async { toolStateManager.getInstalledTool(ChannelId(channelId)) }
    val settings = async { toolSettingsManager.getSettings(ChannelId(channelId)) }
    // The lambda receives the current value of all four flows and runs again whenever any one of
    // them changes.
    return combineStates(installedTool.await(), settings.await(), advancedIDEDirectoryManagementEnabledFlow, i18nState) { toolState, toolSettings, advanced, i18n ->
        if (toolState == null || toolSettings == null) {
            // The warning repeats on every recomputation while the tool or its settings are
            // missing, and the page state stays null.
            Logger.warn("No installed tool or settings for channel $channelId")
            return@combineStates null
        }
        // The title and the reset name use the name with the version, the about section the name
        // without it. The about section's what's-new entry is built only when the tool reports
        // what's new, and unlike the footer's it carries no update item.
        InstalledToolMetaViewState(
            title = toolState.toolNameWithVersion(toolSettings),
            channelId = channelId,
            toolId = toolState.toolId,
            build = toolState.buildNumber,
            footer = footerOf(toolState, toolSettings, ChannelId(channelId), i18n, i18nState),
            settings = settingsOf(toolState, toolSettings, advanced, i18n),
            about = InstalledToolAboutViewState(
                toolId = toolState.toolId,
                toolName = toolState.toolNameWithoutVersion(toolSettings),
                versionName = toolState.versionName,
                buildNumber = toolState.buildNumber,
                icon = toolState.icon,
                links = toolState.additionalLinks.map { it.toToolLink(toolState.toolId, i18n) },
                otherVersionsAreAvailable = toolState.otherVersionsAreAvailable,
                whatsNewInTool = if (toolState.whatsNewAvailable) InstalledToolViewState.WhatsNewInToolViewState(
                    toolState.toolId, toolState.toolNameWithoutVersion(toolSettings), ChannelId(channelId),
                    toolState.versionName, toolState.buildNumber, null,
                ) else null,
            ),
        )
    }
}

// Shown while an update is ready to apply, or while the tool is busy with anything but uninstalling.
private fun footerOf(toolState: ToolDescription, toolSettings: ToolSettings, channelId: ChannelId, i18n: I18n, i18nState: StateFlow<I18n>): ToolUpdateFooterViewState? {
    // A tool with no update item gets no footer.
    val updateItem = InstalledToolViewState.UpdateItem.from(toolState) ?: return null
    // Example: an update not ready to apply on an idle tool gives no footer; the same update on a
    // tool that is updating gives one; an update ready to apply gives one whatever the tool's
    // state.
    if (!updateItem.isReadyToApply && (toolState.state.isIdle() || toolState.state.isUninstalling())) return null
    // The progress title and the action progress come from the tool state, and the action progress
    // exists only while the tool is Updating with a progress state. Progress is hidden while idle,
    // uninstalling or applying a configurator, and the skip button appears only when the update
    // has what's new.
    return ToolUpdateFooterViewState(
        whatsNewInTool = InstalledToolViewState.WhatsNewInToolViewState(
            toolId = toolState.toolId,
            toolName = toolState.toolNameWithoutVersion(toolSettings),
            channelId = channelId,
            version = toolState.versionName,
            build = toolState.buildNumber,
            update = updateItem,
        ),
        installProgress = InstallProgressViewState(
            title = toolState.state.displayNameStateFlow(i18n),
            actionProgress = (toolState.state as? ToolDescription.State.Updating)?.progressState?.let { ActionProgressViewModelImpl(it, i18nState) },
        ),
        displayProgress = toolState.state.let { !it.isIdle() && !it.isUninstalling() && !it.isApplyingConfigurator() },
        displaySkipButton = updateItem.whatsNew != null,
    )
}

/**
 * Maps the settings across with a few fixed choices: the show button and display name are always
 * shown and runAsAdmin is always null. The install location's error message is null when there are
 * no IntelliJ options or no directory warning.
 */
private fun settingsOf(toolState: ToolDescription, toolSettings: ToolSettings, advanced: Boolean, i18n: I18n) =
    InstalledToolSettingsViewState(
        installLocation = InstalledToolSettingsViewState.InstallLocation(
            fullPath = toolSettings.installLocation.fullPath.toString(),
            displayPath = toolSettings.installLocation.displayPath,
            displayShowButton = true,
            errorMessage = toolSettings.intelliJOptions?.directoryWarning?.localize(i18n),
        ),
        updateMode = toolSettings.installUpdateAutomatically,
        availableUpdateOptionValues = toolSettings.updateToOptions.map {
            // An option is selected when its variant equals the selected option's order; with
            // variants 1 and 2 and order 2, only the second is selected. avoidBetterQualities is
            // the opposite of alwaysUpToDate.
            InstalledToolSettingsViewState.UpdateOption(
                order = it.variant,
                text = it.displayName,
                description = it.releaseNotes,
                isSelected = it.variant == toolSettings.selectedUpdateToOption.order,
                avoidBetterQualities = !it.alwaysUpToDate,
            )
        },
        selectedUpdateOption = toolSettings.selectedUpdateToOption.order,
        configurationSection = InstalledToolSettingsViewState.ConfigurationSection(
            showDisplayName = true,
            displayName = toolSettings.customName,
            runAsAdmin = null,
            runInSplitMode = toolSettings.splitModeState,
            intellijSettings = toolSettings.intelliJOptions?.let {
                // Built only for tools with IntelliJ options, otherwise null; the advanced flag
                // comes from the combined flow and the data location is derived from the IDE
                // directories.
                InstalledToolSettingsViewState.IntelliJSettings(
                    defaultSettingsLocation = it.configDirectory,
                    xmx = it.xmx,
                    defaultXmx = it.defaultXmx,
                    useDefaultVmOptions = it.defaultVmOptionsLocation,
                    advancedIDEDirectoryManagementEnabled = advanced,
                    ideDirectories = it.ideDirectories,
                    dataLocation = it.ideDirectories.getDataLocation(),
                )
            },
            resetAllSettingsToolName = toolState.toolNameWithVersion(toolSettings),
            shellScript = toolSettings.shellScript,
        ),
    )
