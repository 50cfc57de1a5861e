/*
 * Defines the sealed set of events that can be passed to a channel: user and system requests, the
 * outcomes of download, unpack, verification, patching, install and uninstall steps, failures, and
 * reconfiguration needs. Because the hierarchy is sealed, a `when` over ChannelEvent can be
 * checked for exhaustiveness by the compiler. The nested marker interfaces Queueable and
 * MultiQueueable group events by kind without adding members. Many events carry the channel, tool
 * or paths that the next step needs.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.filesystem.WorkingCopy
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.UninstallResult
import okio.Path

sealed interface ChannelEvent {
  /**
   * Marker only. The implementers in this file are Refresh, ConfigurationRequired,
   * ConfigurationOnClosedToolRequired, MultiQueueable and every Request subtype except Install.
   */
  sealed interface Queueable : ChannelEvent

  /**
   * ToolInstanceChangeRequired is the only implementer of this marker in this file.
   */
  sealed interface MultiQueueable : Queueable

  data object Abandon : ChannelEvent

  /**
   * The toString override prints only the class name, so the string form leaves out the channel
   * and tool contents. Installed and ToolInstanceChanged do the same.
   */
  data class Completed(val channel: Channel, val tool: InstalledTool) : ChannelEvent {
    override fun toString() = "${this::class.simpleName}()"
  }

  data object Detected : ChannelEvent

  sealed interface Request : Queueable {
    /**
     * Although Install is nested in Request, it implements ChannelEvent directly. It is therefore
     * neither a Request nor a Queueable, and type checks against either will not match it.
     */
    data class Install(val channel: Channel, val tool: EphemeralTool, val changeOptions: ChangeOptions, val build: ToolBuild) : ChannelEvent
    data object Uninstall : Request
    data class Update(val autoUpdate: Boolean) : Request
    data object UpdateToSkipped : Request
    data class UpdateTo(val toolBuild: ToolBuild) : Request
    data object Downgrade : Request
    data class StopToUpdate(val force: Boolean = false) : Request
    data object Cancel : Request
    data object ResetSettings : Request
  }

  data object Refresh : Queueable

  data class Eligible(val tool: InstalledTool, val updatedToolInstance: ToolInstance) : ChannelEvent
  data object NotEligible : ChannelEvent

  data class Downloaded(val files: List<Path>) : ChannelEvent {
    /**
     * Convenience constructor for a single download, which wraps the path in a one-element list.
     */
    constructor(file: Path) : this(listOf(file))
  }

  data class Unpacked(val directory: Path) : ChannelEvent

  data class Preinstalled(val channel: Channel, val tool: InstalledTool, val changeOptions: ChangeOptions) : ChannelEvent

  data class PreparedForInstantUpdate(
    val updatedToolInstance: ToolInstance,
    val workingCopiesToApply: List<WorkingCopy>,
    val workingCopiesToDiscard: List<WorkingCopy>,
  ) : ChannelEvent

  /**
   * The string form includes changeOptions but leaves out the tool instance.
   */
  data class Refreshed(val toolInstance: ToolInstance, val changeOptions: ChangeOptions) : ChannelEvent {
    override fun toString(): String {
      return "${this::class.simpleName}(changeOptions=$changeOptions)"
    }
  }

  data object Recovery : ChannelEvent

  data class RestartStateChanged(val state: ChannelState.SupportRestart.State, val reason: UninstallResult) : ChannelEvent

  data class Installed(val toolInstance: ToolInstance) : ChannelEvent {
    override fun toString(): String {
      return "${this::class.simpleName}()"
    }
  }

  data class Failed(val error: LocalizableString = notr("")) : ChannelEvent
  data class InstantUpdateFailed(val unpackedToolDirectory: Path, val reason: FailedUpdate.Reason) : ChannelEvent
  data class InstallFailed(val reason: FailedUpdate.Reason) : ChannelEvent
  data class UninstallFailed(val reason: UninstallResult) : ChannelEvent

  data object VerificationSuccessful : ChannelEvent

  data object VerificationFailed : ChannelEvent

  data class PatchingSuccessful(val directory: Path) : ChannelEvent

  data object PatchingFailed : ChannelEvent

  data class Copied(val channel: Channel, val tool: InstalledTool) : ChannelEvent

  data object Uninstalled : ChannelEvent

  data class ToolInstanceChanged(val toolInstance: ToolInstance) : ChannelEvent {
    override fun toString(): String {
      return "${this::class.simpleName}()"
    }
  }

  /**
   * The payload is a function that maps the current ToolInstance to a new one. Kotlin lambdas
   * compare by identity, so two of these events are equal only when they hold the same function
   * object.
   */
  data class ToolInstanceChangeRequired(val update: (ToolInstance) -> ToolInstance) : MultiQueueable

  data object DirectoryMissing : ChannelEvent

  data class UpdatePostponed(val failedUpdate: FailedUpdate) : ChannelEvent

  data object WaitForUserAction : ChannelEvent

  data class ConfigurationRequired(
    val configurator: ToolReconfigurator,
  ) : Queueable

  data class ConfigurationOnClosedToolRequired(
    val terminator: ToolTerminator,
    val configurator: ToolReconfigurator,
    val buildNumber: BuildNumber,
  ) : Queueable

  data class ResumeInstallation(val channel: Channel, val unpackedDirectory: Path, val build: ToolBuild, val stage: Stage?) : ChannelEvent {
    /**
     * Declared in the order BackupFinished, MoveFinished, so that is their ordinal order. The
     * stage field above is nullable and may carry neither value.
     */
    enum class Stage {
      BackupFinished,
      MoveFinished,
    }
  }
}
