/*
 * Builds the state of the Toolbox self-update screen and carries out its actions. The state flow
 * maps the tool manager's model, the settings and the available tools into one
 * SelfUpdateViewState. The methods below write back to those same sources: they start an update
 * through the tool manager or store a new quality filter in settings, which then shows up in the
 * state again.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class SelfUpdateViewModel(private val toolManager: ToolManager,private val settingsManager: SettingsManager,
                          private val availableTools: StateFlow<AvailableTools>) {

    val state = combineStates(toolManager.model,settingsManager.settings, availableTools) { tools, settings, available ->
        val toolboxChannels = tools[WellKnownChannelId.toolbox] as ChannelState?
        val update = toolboxChannels?.changeOptions?.update

        val versionDetail = available.tools[WellKnownApplications.toolbox] as ToolWithVersions?
        val updateTo = versionDetail?.versions?.map { it.version.quality }?.distinct()?.sortedBy { it.order }?.map {
            InstalledToolSettingsViewState.UpdateOption(it.order, it.name, it.description, false)
        }?: emptyList()
        // A null channel also counts as running, since null is neither Idle nor Refreshing.
        val isRunning = toolboxChannels !is ChannelState.Idle && toolboxChannels !is ChannelState.Refreshing
        // Only the order number of the saved filter is passed on, the same number each option
        // above carries.
        val selectedUpdateTo = settings.update.filter.quality.order
        if (update == null) {
            SelfUpdateViewState(isRunning,false, "","",null, updateTo, selectedUpdateTo)
        } else {
            val version = update.build.version.name
            SelfUpdateViewState(isRunning,true, "$version","Toolbox App $version",update.build.build.whatsNew, updateTo, selectedUpdateTo)
        }

    }

    fun getWhatsNewInCurrentBuild():WhatsNew? {
        // Returns null when there is no toolbox entry; otherwise the builds of every version are
        // searched for the running build number.
        val toolboxVersions = (availableTools.value.tools[WellKnownApplications.toolbox] as ToolWithVersions?)?.versions ?: return null

        return toolboxVersions.flatMap { it.builds }.find { it.id == Build.buildNumber }?.whatsNew
    }

    fun update() {
        toolManager.update(WellKnownChannelId.toolbox)
    }

    fun changeUpdateTo(option: InstalledToolSettingsViewState.UpdateOption) {
        settingsManager.settings.update {
            // Nested copies replace only the filter's quality, rebuilt from the option's
            // description, text and order, the reverse of how options are made.
            it.copy(update = it.update.copy(filter = it.update.filter.copy(quality =
            ApplicationQuality(option.description, option.text, option.order))))
        }
    }
}
