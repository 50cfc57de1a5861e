/*
 * Holds an immutable snapshot of one tool for display. It covers identity, versions, lifecycle
 * state, launch data, update and downgrade options, licensing and enterprise notices. The sealed
 * State interface models the tool's lifecycle phases, and withCancellable copies any of them with
 * a new cancel flag. The name helpers return a custom name when one is set.
 * ChangeOptionsDescription groups the candidate builds with a status, from which isReadyToApply is
 * derived.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.HasCustomName
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import okio.Path

/**
 * Being a data class, equality and copy cover every field. The top-level isInstalled and
 * state.isInstalled are separate values, and nothing here keeps them in agreement, so whoever
 * builds or copies an instance sets both.
 */
data class ToolDescription(
    val toolId: ToolId,
    val toolName: String,
    /** Short, human-readable version name */
    val versionName: String,
    /**
     * Technical version
     */
    val buildNumber: BuildNumber,
    val productCode: String? = null,
    val isInstalled: Boolean,
    val state: State,
    val counterpartStatus: LocalCounterpartStatus,
    /**
     * The path to the executable, or null.
     */
    val executable: Path?,
    val arguments: List<String>?,
    val changeOptions: ChangeOptionsDescription,
    val icon: ImageId?,
    val runAsMode: RunAsMode?,
    /**
     * Whether the item supports remote development environment
     */
    val supportsRemoteDevelopment: Boolean?,
    val isEnterpriseConfigurationApplied: Boolean,
    val enterprise: Enterprise?,
    val reSharper: ReSharper?,
    val childTools: List<ChildTool>?,

    /**
     * Describes whether the tool should be highlighted as providing new version notes
     */
    val whatsNewAvailable: Boolean,

    /**
     * Describes whether other non-active versions of this tool are available
     */
    val otherVersionsAreAvailable: Boolean,

    val additionalLinks: List<ProductOverviewAdditionalLink>,

    val releaseDate: LocalDateTime?,

    /**
     * Conveys information about current license status
     */
    val licenseInfo: LicenseInfo?,

    val vendor: String?,

    val isUnmanaged: Boolean,

    /**
     * Whether the tool can be updated and uninstalled
     */
    val supportsUpdateAndUninstall: Boolean,

    val revisionInfo: RevisionInfo? = null
) {
    /** The custom name from [toolSettings] if set, otherwise the tool name followed by the version name. */
    fun toolNameWithVersion(toolSettings: HasCustomName? = null): String =
        toolSettings?.customName ?: (toolName + ' ' + versionName)

    /** The custom name from [toolSettings] if set, otherwise the tool name. */
    fun toolNameWithoutVersion(toolSettings: HasCustomName): String =
        toolSettings.customName ?: toolName

    /**
     * withCancellable uses a when expression over this sealed interface, so it must name every
     * implementing data class. A new state type fails to compile until a branch is added there.
     */
    sealed interface State {
        /**
         * Display name for this state.
         */
        val title: LocalizableString
        /**
         * Each state class receives this as a constructor value rather than deriving it from its
         * type.
         */
        val isInstalled: Boolean
        /**
         * Defaults to isInstalled, and only Updating overrides it. An installed Idle tool is
         * therefore launchable, while an installed Updating tool is launchable only if its own
         * flag says so.
         */
        val isLaunchable: Boolean
            get() = isInstalled
        /**
         * Fixed per instance; withCancellable is the way to get a state with a different value.
         */
        val isCancelable: Boolean
        /**
         * A pure type test, so it returns true for any Idle whether or not the tool is installed.
         */
        fun isIdle(): Boolean = this is Idle

        /**
         * Like isIdle, these only test the concrete type; Refreshing and ConfigurationPending have
         * no matching helper.
         */
        fun isUpdatePending(): Boolean = this is UpdatePending
        fun isUpdating(): Boolean = this is Updating
        fun isUninstalling(): Boolean = this is Uninstalling
        fun isTerminal(): Boolean = this is Terminal

        /**
         * Whether this is an [Updating] state with a configurator running.
         */
        fun isApplyingConfigurator(): Boolean = this is Updating && this.configurator != null

        /** A copy of this state with [isCancelable] set to [value]. */
        fun withCancellable(value: Boolean): State = when (this) {
            is Idle -> copy(isCancelable = value)
            is Refreshing -> copy(isCancelable = value)
            is Updating -> copy(isCancelable = value)
            is UpdatePending -> copy(isCancelable = value)
            is Terminal -> copy(isCancelable = value)
            is Uninstalling -> copy(isCancelable = value)
            is ConfigurationPending -> copy(isCancelable = value)
        }

        /**
         * Carries no data beyond the common state fields.
         */
        data class Idle(
            override val title: LocalizableString,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean
        ) : State

        /**
         * Carries no data beyond the common state fields.
         */
        data class Refreshing(
            override val title: LocalizableString,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean
        ) : State

        /**
         * Besides the common fields, it records a reason of type UninstallResult, a restart state
         * and the version name the pending update would bring.
         */
        data class UpdatePending(
            override val title: LocalizableString,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
            val reason: UninstallResult,
            override val restartState: ChannelState.SupportRestart.State,
            val updateVersionName: String
        ) : State, SupportRestart

        /**
         * @param configurator When non-null, a configurator is being applied.
         */
        data class Updating(
            override val title: LocalizableString,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
            override val isLaunchable: Boolean,
            val configurator: StateFlow<LocalizableString>?,
            val progressState: Progress?
        ) : State

        /**
         * Shares the restart state with UpdatePending through SupportRestart but has no reason or
         * target version.
         */
        data class ConfigurationPending(
            override val title: LocalizableString,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
            override val restartState: ChannelState.SupportRestart.State
        ) : State, SupportRestart

        data class Uninstalling(
            override val title: LocalizableString,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
        ) : State

        /**
         * Implemented here by UpdatePending and ConfigurationPending, so a caller can read
         * restartState after a single type check instead of checking for each class.
         */
        interface SupportRestart {
            val restartState: ChannelState.SupportRestart.State
        }

        /**
         * reason is nullable, so a terminal state may carry no explanation.
         */
        data class Terminal(
            override val title: LocalizableString,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
            val reason: LocalizableString?,
        ) : State

        object Factory
    }

    /**
     * isMissing is true only for Missing; NotNeeded and Installed both report false.
     */
    enum class LocalCounterpartStatus(val isMissing: Boolean) {
        NotNeeded(isMissing = false),
        Missing(isMissing = true),
        Installed(isMissing = false)
    }

    data object ReSharper

    /**
     * A null notification means there is no enterprise notice to show.
     */
    data class Enterprise(val notification: Notification?) {
        /**
         * isExpired is stored as given rather than computed from deadline, so the two are not
         * checked against each other here.
         */
        data class Notification(
            val isExpired: Boolean,
            val deadline: Instant,
            val description: String
        )
    }

    /**
     * isReadyToApply is computed once when an instance is built, and copy rebuilds it. For
     * example, status Postponed yields true, while any status other than Ok or Postponed yields
     * false, whatever builds are set.
     */
    data class ChangeOptionsDescription(
        val update: AvailableToolBuild?,
        val skippedUpdate: AvailableToolBuild?,
        val downgrade: AvailableToolBuild?,
        val status: ChangeOptions.Status,
        val failedUpdate: FailedUpdate?,
    ) {
        /**
         * Whether the status is [ChangeOptions.Status.Ok] or [ChangeOptions.Status.Postponed].
         */
        val isReadyToApply = status == ChangeOptions.Status.Ok || status == ChangeOptions.Status.Postponed

        object Factory
    }

    object Factory

    companion object
}
