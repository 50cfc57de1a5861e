package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.tools.model.ApplicationQuality
import com.jetbrains.toolbox.tools.model.IDEDirectories
import okio.Path

/**
 * The settings of one installed tool, as its settings page shows them.
 */
data class ToolSettings(
    val title: String,
    val installUpdateAutomatically: LockableValue<Boolean>,
    override val customName: String?,
    val updateToOptions: List<UpdateOption>,
    val selectedUpdateToOption: ApplicationQuality,
    val keepUsingVersionToggle: Boolean,
    val keepUsingVersionName: String?,
    val installLocation: InstallLocation,
    /**
     * Null when the tool cannot run in split mode.
     */
    val splitModeState: Boolean?,
    val intelliJOptions: IntelliJOptions?,
    val shellScript: ShellScript?,
) : HasCustomName

/**
 * The settings the tools list needs for each tool.
 */
data class CompactToolSettings(override val customName: String?, val splitModeState: Boolean?) : HasCustomName

/** Settings that may give a tool a name of the user's own. */
interface HasCustomName {
    val customName: String?
}

/**
 * A setting that the organisation may have locked.
 */
data class LockableValue<T>(val value: T, val isLocked: Boolean)

/**
 * One quality of builds to update to; [variant] is the quality's order.
 */
data class UpdateOption(
    val variant: Int,
    val displayName: String,
    val releaseNotes: String,
    val alwaysUpToDate: Boolean,
    val acceptableAsUpdateFallback: Boolean,
)

data class InstallLocation(val fullPath: Path, val displayPath: String)

/**
 * [directoryWarning] tells why the IDE directories cannot be changed, if they cannot.
 */
data class IntelliJOptions(
    val configDirectory: Path?,
    val ideDirectories: IDEDirectories,
    val defaultVmOptionsLocation: Boolean,
    val xmx: String?,
    val defaultXmx: String,
    val directoryWarning: LocalizableString?,
)

/**
 * The shell script that starts the tool: its chosen [name], else [defaultName].
 */
data class ShellScript(val name: String?, val defaultName: String)
