/*
 * Reacts to a change of the application's own settings: OS integration and statistics are told on
 * every call, while the toolbox channel's update filter and automatic installation are rewritten
 * only when the update section differs between the old and new settings.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.Channel

internal class SelfSettingsChangeHandler(
    private val osIntegrationManager: OSIntegrationManagerImpl,
    private val selfSettingsManager: SettingsManagerImpl,
    private val statisticsManager: StatisticsManagerImpl,
    private val toolManager: ToolManager
) {
    suspend operator fun invoke(previousSettings: SelfSettings, settings: SelfSettings) {
        osIntegrationManager.onSettingsChange(selfSettingsManager)
        // Statistics receives the new settings first and the previous ones second, the reverse of
        // this method's parameter order.
        statisticsManager.onSettingsChange(settings, previousSettings)
        // The comparison uses equals on the update section, so an unchanged section skips the
        // channel write entirely.
        if (settings.update != previousSettings.update) {
            toolManager.changeChannelSettings(WellKnownChannelId.toolbox) { it.copyChannelSettings(settings) }
        }
    }

    /**
     * Copies only the update filter and automatic installation; every other channel field is kept as it is.
     */
    private fun Channel.copyChannelSettings(settings: SelfSettings): Channel {
        return copy(
            updateFilter = settings.update.filter,
            autoUpdate = settings.update.installAutomatically,
        )
    }
}
