/*
 * Writes enterprise system properties and admin-supplied VM options into a tool's VM options file.
 * Each operation resolves the file for the item, opens an editor on it, edits it, and then hands
 * the editor to validateAndSave. updateVmOptionsIfRequired also records the target options in the
 * channel settings, so that later calls can skip options that were already applied.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.intellij.vmoptions.LegacyVmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import java.io.File
import org.tinylog.kotlin.Logger

class LegacyEnterpriseVmOptionsManager(
    private val channelSettingsManager: ChannelSettingsManager,
    private val legacyEnterpriseNotificationManager: LegacyEnterpriseNotificationManager,
    private val legacyVmOptionsManager: LegacyVmOptionsManager
) {
    /**
     * Returns without writing anything when the feed item has no IntelliJ platform.
     */
    fun setPredefinedVmOptions(item: LocalFeedItem, configPath: File) {
        val vmOptionsFile = legacyVmOptionsManager.getVmOptionsPath(item)
        val intelliJPlatform = item.feedItem.intelliJPlatform ?: return
        val editor = legacyVmOptionsManager.createEditor(vmOptionsFile)
        editor.setSystemProperty("jetbrains.tbe.appType", item.feedItem.applicationType)
        // The trust property is set to the absolute path of the given config location.
        editor.setSystemProperty("jetbrains.tbe.trust", configPath.absolutePath)
        editor.setSystemProperty(
            "jetbrains.tbe.auth", when (OS.type) {
                // On Linux, a non-blank APPIMAGE variable wins; a blank or missing one falls back
                // to the application executable.
                OS.Type.Linux -> System.getenv("APPIMAGE")?.takeIf {
                    it.isNotBlank()
                } ?: com.jetbrains.toolbox.OS.getApplicationExecutable().absolutePath

                OS.Type.Mac, OS.Type.Windows -> com.jetbrains.toolbox.OS.getApplicationExecutable().absolutePath
            }
        )
        legacyVmOptionsManager.validateAndSave(vmOptionsFile, editor, intelliJPlatform)
    }

    suspend fun updateVmOptionsIfRequired(item: LocalFeedItem, options: ToolV2?) {
        val vmOptions = options?.vmOptions
        // A null options object or null vmOptions ends here with only a debug log.
        if (vmOptions == null) {
            Logger.debug("No custom vmOptions for ${item.feedItem.presentableFullNameAndVersionAndBuild}")
            return
        }

        val channelSettings = channelSettingsManager.loadChannelSettings(item)
        val previousVmOptions = channelSettings?.enterpriseVmOptions ?: emptyList()
        val vmOptionFile = legacyVmOptionsManager.getVmOptionsPath(item)
        val editor = legacyVmOptionsManager.createEditor(vmOptionFile)
        // This is a snapshot taken before any edits, and it is compared against the edited options
        // afterwards.
        val currentOptions = editor.options
        val targetOptions = vmOptions.vmOptionsToAdd
        // Options applied on an earlier run are only reapplied when forced
        val optionsToApply = targetOptions.filter { targetOption ->
            targetOption.forced || targetOption !in previousVmOptions
        }
        if (optionsToApply.isEmpty()) {
            Logger.info("There is no options to apply")
            return
        }
        optionsToApply.forEach { option ->
            editor.applyVmOption(VmOption.createVmOption(option.value))
        }
        legacyVmOptionsManager.validateAndSave(vmOptionFile, editor, item.feedItem.intelliJPlatform)
        // The whole target list is stored, not just the applied part. For example, with targets A
        // and forced B and previous A, only B is applied, but A and B are saved.
        channelSettingsManager.updateSettings(item.channel) { it.setEnterpriseVmOptions(targetOptions) }
        // Comparing as sets means a change in order or duplicates alone raises no notification.
        if (editor.options.toSet() != currentOptions.toSet()) {
            legacyEnterpriseNotificationManager.addVmOptionsChanged(item)
        }
    }

    /**
     * Unlike the setter, this does not stop when the platform is null and passes it on unchanged.
     */
    fun removePredefinedVmOptions(item: LocalFeedItem) {
        val vmOptionsFile = legacyVmOptionsManager.getVmOptionsPath(item)
        val editor = legacyVmOptionsManager.createEditor(vmOptionsFile)
        editor.removeSystemProperty("jetbrains.tbe.appType")
        editor.removeSystemProperty("jetbrains.tbe.trust")
        editor.removeSystemProperty("jetbrains.tbe.auth")
        legacyVmOptionsManager.validateAndSave(vmOptionsFile, editor, item.feedItem.intelliJPlatform)
    }

    companion object
}
