/*
 * Defines, as a closed hierarchy, every state one channel can be in. Each state carries the
 * channel and the tool it concerns. Marker interfaces say what a state holds: an installed tool, a
 * target build, measurable progress, a configuration step, a pending restart, or finality. Code
 * can match on these markers instead of listing concrete states, and the sealed interfaces keep a
 * when over ChannelState exhaustive. Only the three terminal states return null change options.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.filesystem.WorkingCopy
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.UninstallResult
import kotlinx.serialization.Serializable
import okio.Path

/**
 * The state of one channel in its state machine (tools/ChannelStateMachine.kt). Each state
 * names the channel and the tool it works on; the states that change the tool carry the change
 * options found by the last refresh.
 */
sealed interface ChannelState : State {
  /**
   * Present in every state, terminal ones included, so a state always tells which installation it
   * is about.
   */
  val channel: Channel
  /**
   * HoldsInstalledTool narrows this to InstalledTool. States such as Downloading, Unpacking and
   * Installing keep the wider EphemeralTool, so their tool may not be installed.
   */
  override val tool: EphemeralTool
  /**
   * Nullable only because the terminal states return null. Every other state declares it non-null.
   */
  val changeOptions: ChangeOptions?

  /**
   * A state the machine does not leave.
   */
  interface Terminal : State

  /**
   * The tool is installed and can be launched.
   */
  sealed interface HoldsInstalledTool : ChannelState {
    /**
     * Overriding with the subtype lets matched code read InstalledTool without a cast.
     */
    override val tool: InstalledTool
    /**
     * Non-null for every state that holds an installed tool.
     */
    override val changeOptions: ChangeOptions
  }

  /**
   * The machine works towards [build].
   */
  sealed interface HasTargetBuild : ChannelState {
    /**
     * CheckingForUpdates and the patch states carry this build alongside a tool that is still
     * installed.
     */
    val build: ToolBuild
    override val changeOptions: ChangeOptions
  }

  /**
   * The state shows how far its work has come.
   */
  sealed interface Measurable : ChannelState {
    /**
     * Only Downloading and PatchDownloading implement this, and both default to a new
     * ActionProgress().
     */
    val progress: ActionProgress
  }

  /**
   * A marker with no members, implemented by ConfiguringForInstantUpdate, ConfiguringAfterInstall
   * and ConfiguringAfterUpdate.
   */
  sealed interface Configuring : ChannelState

  /**
   * An update waits for the tool to be closed; [restartState] tells how closing goes.
   */
  sealed interface SupportRestart : ChannelState {
    /**
     * Resolves to the nested SupportRestart.State below, not to the State that ChannelState
     * extends.
     */
    val restartState: State

    @Serializable
    sealed interface State {
      @Serializable data object Idle : State

      /**
       * A plain class rather than a data class, so equality is defined by hand below.
       */
      @Serializable class ToolIsStopping(val force: Boolean = false) : State {
        /**
         * Equality ignores force, so ToolIsStopping(true) equals ToolIsStopping(false), and the
         * class-based hashCode keeps equal values hashing alike. Two channel states that differ
         * only in this flag therefore compare equal.
         */
        override fun equals(other: Any?) = other is ToolIsStopping
        override fun hashCode() = ToolIsStopping::class.hashCode()
        /**
         * Prints without force, so the flag does not show in text output.
         */
        override fun toString() = "ToolIsStopping"
      }

      /**
       * A data class, so unlike ToolIsStopping its force value counts in equality.
       */
      @Serializable data class FailedToStopTool(val force: Boolean) : State
    }
  }

  /**
   * Shared by UpdatePending and RefreshingPendingToolUpdate, so code can read directory, reason
   * and restartState from either through one type.
   */
  sealed interface PendingToolUpdate : HasTargetBuild, HoldsInstalledTool, SupportRestart {
    val directory: Path
    val reason: UninstallResult
  }

  /**
   * Implemented by RefreshingPendingSelfUpdate and RefreshingPendingToolUpdate, both of which keep
   * a directory while refreshing.
   */
  sealed interface RefreshingPendingUpdate : HasTargetBuild, HoldsInstalledTool {
    val directory: Path
  }

  /**
   * Change options default to ChangeOptions.noChanges, and the tool may be any EphemeralTool.
   */
  data class Initial(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions = ChangeOptions.noChanges,
  ) : ChannelState

  data class Recovering(override val channel: Channel, override val tool: InstalledTool, override val changeOptions: ChangeOptions) : HoldsInstalledTool

  /**
   * Stores only the PreinstalledChannel; channel and tool are derived from it on each read.
   */
  data class Preinstalling(
    val preinstalledChannel: PreinstalledChannel,
    override val changeOptions: ChangeOptions = ChangeOptions.noChanges,
  ) : ChannelState {
    /**
     * Builds a new Channel on every access with only directory, launch arguments and command set.
     * Every other field takes Channel's defaults, for example autoUpdate false and
     * supportsUpdateAndUninstall true. Being getters, these values play no part in the data
     * class's equality.
     */
    override val channel: Channel
      get() = Channel(
        installationDirectory = preinstalledChannel.installationDirectory,
        launchArguments = preinstalledChannel.launchArguments,
        launchCommand = preinstalledChannel.launchCommand,
      )

    /**
     * Nothing but the id is known before the scan.
     */
    override val tool: EphemeralTool
      get() = InstallingTool(
        toolId = preinstalledChannel.toolId,
        toolName = preinstalledChannel.toolId.value,
        versionName = "",
        buildNumber = BuildNumber.ZERO,
        ordinalBuildNumber = null,
        icon = null,
      )
  }

  /**
   * Distinct from SupportRestart.State.Idle: this is the channel at rest with its tool installed.
   */
  data class Idle(override val channel: Channel, override val tool: InstalledTool, override val changeOptions: ChangeOptions) : HoldsInstalledTool

  /**
   * [requestNumber] counts the refresh requests that came in while refreshing.
   */
  data class Refreshing(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    val requestNumber: Int = 1,
  ) : HoldsInstalledTool

  /**
   * Holds both the installed tool and the build being checked.
   */
  data class CheckingForUpdates(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
  ) : HoldsInstalledTool, HasTargetBuild

  /**
   * The tool is only an EphemeralTool here. Progress starts as a new ActionProgress() unless one
   * is given.
   */
  data class Downloading(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    override val progress: ActionProgress = ActionProgress(),
  ) : HasTargetBuild, Measurable

  /**
   * Has the same fields as Unpacking; only the state's type tells the two steps apart.
   */
  data class Verifying(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val file: Path,
  ) : HasTargetBuild

  data class Unpacking(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val file: Path,
  ) : HasTargetBuild

  /**
   * Carries a backup directory where Verifying carries a file.
   */
  data class BackupVerifying(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val backupDirectory: Path,
  ) : HasTargetBuild

  /**
   * [stage] tells how far an interrupted install had come when it is resumed.
   */
  data class Installing(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val unpackedDirectory: Path,
    val stage: ChannelEvent.ResumeInstallation.Stage? = null,
  ) : HasTargetBuild

  /**
   * The tool is an EphemeralTool here, while PreparingForInstantUpdate,
   * ConfiguringForInstantUpdate, PendingInstantUpdate and PerformingInstantUpdate hold an
   * InstalledTool.
   */
  data class CheckingInstantUpdateEligibility(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val unpackedToolDirectory: Path,
  ) : HasTargetBuild

  /**
   * updatedToolInstance is kept apart from channel and tool, so the current and the updated
   * install are both at hand.
   */
  data class PreparingForInstantUpdate(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val updatedToolInstance: ToolInstance,
  ) : HoldsInstalledTool, HasTargetBuild

  /**
   * The two WorkingCopy lists are carried unchanged in shape by PendingInstantUpdate and
   * PerformingInstantUpdate too.
   */
  data class ConfiguringForInstantUpdate(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val updatedToolInstance: ToolInstance,
    val workingCopiesToApply: List<WorkingCopy>,
    val workingCopiesToDiscard: List<WorkingCopy>,
  ) : HoldsInstalledTool, HasTargetBuild, Configuring

  /**
   * The only instant-update state that implements SupportRestart, so it alone carries restartState
   * and an UninstallResult reason.
   */
  data class PendingInstantUpdate(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val updatedToolInstance: ToolInstance,
    val workingCopiesToApply: List<WorkingCopy>,
    val workingCopiesToDiscard: List<WorkingCopy>,
    val reason: UninstallResult,
    override val restartState: SupportRestart.State,
  ) : HoldsInstalledTool, HasTargetBuild, SupportRestart

  /**
   * Holds the same fields as ConfiguringForInstantUpdate but is not a Configuring state.
   */
  data class PerformingInstantUpdate(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val updatedToolInstance: ToolInstance,
    val workingCopiesToApply: List<WorkingCopy>,
    val workingCopiesToDiscard: List<WorkingCopy>,
  ) : HoldsInstalledTool, HasTargetBuild

  /**
   * With an [unpackedToolDirectory] the update falls back to a regular install from it.
   */
  data class CancelingInstantUpdate(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val unpackedToolDirectory: Path?,
    val copiesToDiscard: List<WorkingCopy>,
    val reason: FailedUpdate.Reason,
  ) : HasTargetBuild

  data class SelfUpdate(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val unpackedDirectory: Path,
  ) : HasTargetBuild

  /**
   * A downloaded update of the program itself; [proceedOnceInBackground] lets it apply when the
   * program goes to the background.
   */
  data class SelfUpdatePending(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val unpackedDirectory: Path,
    val proceedOnceInBackground: Boolean,
  ) : HoldsInstalledTool, HasTargetBuild

  /**
   * Carries a directory and proceedOnceInBackground like SelfUpdatePending, which names its
   * directory unpackedDirectory.
   */
  data class RefreshingPendingSelfUpdate(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    override val directory: Path,
    val proceedOnceInBackground: Boolean,
  ) : RefreshingPendingUpdate

  /**
   * Implements Configuring as well as HoldsInstalledTool but has no target build.
   */
  data class ConfiguringAfterInstall(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
  ) : HoldsInstalledTool, Configuring

  /**
   * [previousToolInstance] is the channel and tool before the update.
   */
  data class ConfiguringAfterUpdate(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    val previousToolInstance: ToolInstance,
  ) : HoldsInstalledTool, Configuring

  /**
   * An unpacked update waits for the tool to be closed; [reason] tells why it could not be
   * installed at once.
   */
  data class UpdatePending(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    override val directory: Path,
    override val reason: UninstallResult,
    override val restartState: SupportRestart.State,
  ) : PendingToolUpdate

  /**
   * Implements both PendingToolUpdate and RefreshingPendingUpdate, so it matches either; its one
   * directory satisfies both.
   */
  data class RefreshingPendingToolUpdate(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    override val directory: Path,
    override val reason: UninstallResult,
    override val restartState: SupportRestart.State,
  ) : PendingToolUpdate, RefreshingPendingUpdate

  /**
   * Holds the directory of the update being dropped but no target build.
   */
  data class CancellingPendingUpdate(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    val directory: Path,
  ) : HoldsInstalledTool

  /**
   * Holds ToolUpdate.Patches, whereas PatchVerifying and Patching hold pairs of ToolPatch and
   * Path.
   */
  data class PatchDownloading(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val patches: ToolUpdate.Patches,
    override val progress: ActionProgress = ActionProgress(),
  ) : HoldsInstalledTool, HasTargetBuild, Measurable

  /**
   * Each pair links a ToolPatch to a Path.
   */
  data class PatchVerifying(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val patches: List<Pair<ToolPatch, Path>>,
  ) : HoldsInstalledTool, HasTargetBuild

  data class Patching(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val patches: List<Pair<ToolPatch, Path>>,
  ) : HoldsInstalledTool, HasTargetBuild

  /**
   * Holds a ToolReconfigurator but, unlike ConfigurationPending, no restart state or terminator.
   */
  data class ApplyingConfigurator(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    val configurator: ToolReconfigurator,
  ) : HoldsInstalledTool

  /**
   * A configuration that needs the tool closed; [terminator] closes it.
   */
  data class ConfigurationPending(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val restartState: SupportRestart.State,
    val terminator: ToolTerminator,
    val configurator: ToolReconfigurator,
  ) : HoldsInstalledTool, SupportRestart

  data class ResettingSettings(override val channel: Channel, override val tool: InstalledTool, override val changeOptions: ChangeOptions) : HoldsInstalledTool

  /**
   * [failure] is set when a failed install is being removed.
   */
  data class Uninstalling(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    val failure: Boolean = false,
  ) : HoldsInstalledTool

  /**
   * reason is a FailedUpdate.Reason, the same type CancelingInstantUpdate carries, and the
   * installed tool stays in the state.
   */
  data class UpdateFailed(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val reason: FailedUpdate.Reason,
  ) : HoldsInstalledTool, HasTargetBuild

  /**
   * Lists ChannelState and Terminal separately because Terminal extends State, not ChannelState.
   */
  data class Uninstalled(override val channel: Channel, override val tool: EphemeralTool) : ChannelState, Terminal {
    override val changeOptions: ChangeOptions? get() = null
  }

  data class Abandoned(override val channel: Channel, override val tool: EphemeralTool) : ChannelState, Terminal {
    /**
     * Null rather than noChanges, as in every terminal state.
     */
    override val changeOptions: ChangeOptions? get() = null
  }

  /**
   * Carries a LocalizableString reason rather than a FailedUpdate.Reason.
   */
  data class InstallationUnsuccessful(
    override val channel: Channel,
    override val tool: EphemeralTool,
    val reason: LocalizableString,
  ) : ChannelState, Terminal {
    override val changeOptions: ChangeOptions? get() = null
  }
}
