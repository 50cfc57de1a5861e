package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.LockableValue
import com.jetbrains.toolbox.tools.ShellScript
import com.jetbrains.toolbox.tools.model.ApplicationQuality
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import okio.Path

/**
 * The page of an installed tool: its Settings and About tabs and, while an update is on offer or running, the footer.
 */
data class InstalledToolMetaViewState(
    val title: String,
    val channelId: String,
    val toolId: ToolId,
    val build: BuildNumber,
    val footer: ToolUpdateFooterViewState?,
    val settings: InstalledToolSettingsViewState?,
    val about: InstalledToolAboutViewState?,
)

/**
 * The Settings tab: where the tool is installed, how it updates, and its configuration.
 */
data class InstalledToolSettingsViewState(
    val installLocation: InstallLocation,
    val updateMode: LockableValue<Boolean>,
    val availableUpdateOptionValues: List<UpdateOption>,
    val selectedUpdateOption: Int,
    val configurationSection: ConfigurationSection,
) {
    /** [errorMessage] tells why the location cannot be changed, if it cannot. */
    data class InstallLocation(val fullPath: String, val displayPath: String, val displayShowButton: Boolean, val errorMessage: String?)

    /** One quality of builds to update to; [order] identifies it. */
    data class UpdateOption(
        val order: Int,
        val text: String,
        val description: String,
        val isSelected: Boolean,
        val avoidBetterQualities: Boolean,
        val warning: Boolean = false,
        val noLongerSupported: Boolean = false,
    )

    /** Rows that are null are not offered for this tool. */
    data class ConfigurationSection(
        val showDisplayName: Boolean,
        val displayName: String?,
        val runAsAdmin: Boolean?,
        val runInSplitMode: Boolean?,
        val intellijSettings: IntelliJSettings?,
        val resetAllSettingsToolName: String,
        val shellScript: ShellScript?,
    )

    /** [dataLocation] is the common parent of [ideDirectories], empty when they have none. */
    data class IntelliJSettings(
        val defaultSettingsLocation: Path?,
        val xmx: String?,
        val defaultXmx: String,
        val useDefaultVmOptions: Boolean,
        val advancedIDEDirectoryManagementEnabled: Boolean,
        val ideDirectories: IDEDirectories,
        val dataLocation: String,
        val changedAutoAttachAsDetachedEnabled: Boolean = false,
    )
}

/**
 * The About tab: the tool's card, its links and the way to its other versions.
 */
data class InstalledToolAboutViewState(
    val toolId: ToolId,
    val toolName: String,
    val versionName: String,
    val buildNumber: BuildNumber,
    val icon: ImageId?,
    val links: List<ToolLinkViewState>,
    val otherVersionsAreAvailable: Boolean,
    val whatsNewInTool: InstalledToolViewState.WhatsNewInToolViewState?,
)

/**
 * The options to offer with the one matching [selected] marked. A selected quality the feed no longer offers stays
 * listed, flagged [InstalledToolSettingsViewState.UpdateOption.noLongerSupported], so the user sees it and can move on.
 */
fun normalizeQualityOptions(
    options: List<InstalledToolSettingsViewState.UpdateOption>,
    selected: ApplicationQuality,
): Pair<List<InstalledToolSettingsViewState.UpdateOption>, InstalledToolSettingsViewState.UpdateOption> {
    val marked = options.map { it.copy(isSelected = it.order == selected.order) }
    marked.firstOrNull { it.isSelected }?.let { return marked to it }
    val missing = InstalledToolSettingsViewState.UpdateOption(
        selected.order, selected.name, selected.description, true, selected.avoidBetterQualities, noLongerSupported = true,
    )
    return (marked + missing).sortedBy { it.order } to missing
}
