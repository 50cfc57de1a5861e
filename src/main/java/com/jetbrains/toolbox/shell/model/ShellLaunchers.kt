package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A tool that gets a shell launcher, named [baseName] unless its channel names it otherwise. */
@Serializable
@SerialName("shellLauncher")
data class ShellLauncherToolExtension(val baseName: String) : ToolExtension {
  /** The launcher's default name. */
  val name: String
    get() = baseName
}

/** The launcher name the user gave a channel; null keeps the tool's default name. */
@Serializable
@SerialName("shellLauncherName")
data class ShellLauncherChannelExtension(val name: String?) : ChannelExtension

val EphemeralTool.shellLauncher: ShellLauncherToolExtension?
  get() = extensions.filterIsInstance<ShellLauncherToolExtension>().firstOrNull()

val Channel.shellLauncherName: String?
  @JvmName("shellLauncherNameOf") get() = getShellLauncherName(this)

fun getShellLauncherName(channel: Channel): String? =
  channel.extensions.filterIsInstance<ShellLauncherChannelExtension>().firstOrNull()?.name

/** Whether the launchers directory can be used; each error says why and whether it blocks. */
sealed interface ShellLaunchersDirectoryValidationResults {
  data object Valid : ShellLaunchersDirectoryValidationResults

  sealed class Error(
    val message: LocalizableString,
    val verboseMessage: LocalizableString,
    val isBlocking: Boolean,
  ) : ShellLaunchersDirectoryValidationResults

  data object NotExists : Error(trl("Directory doesn't exist"), trl("The shell scripts directory doesn't exist"), true)

  data object NotDirectory : Error(trl("Not a directory"), trl("The shell scripts location is not a directory"), true)

  data object NotWritable : Error(trl("Directory is not writable"), trl("The shell scripts directory is not writable"), true)

  /** The launchers work, but only with their full path until the directory is on PATH. */
  data object NotInPath : Error(trl("Directory is not in PATH"), trl("The shell scripts directory is not in PATH"), false)
}
