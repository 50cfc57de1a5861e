/*
 * Serializable records for the agent's tools: the catalogue, installed-tool descriptions with
 * their lifecycle state and change options, settings, process states, launch statuses and search
 * rules. Outcomes with several shapes are sealed interfaces whose variants carry only the fields
 * that case needs. `ToolDescriptionDto` is the central record; it nests
 * `ChangeOptionsDescriptionDto` and, through it, `AvailableToolBuildDto`. The `allDataIds` members
 * walk these nestings and gather every text and image id a record refers to, so a receiver knows
 * what else to fetch.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.tools.model.RevisionInfo
import com.jetbrains.toolbox.tools.model.SupportedLanguage
import com.jetbrains.toolbox.tools.model.WhatsNewLink
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable

// The data the agent sends about its tools. Long texts and images travel as DataIdDto and are fetched separately.

@Serializable
enum class FreshnessDto { Unseen, Revealed, Explored, Installed }

/**
 * Marks the tool as being in this freshness step until the given instant.
 */
@Serializable
data class FreshnessPeriodDto(val freshness: FreshnessDto, val until: Instant)

/**
 * The status that goes along with a tool's update and downgrade options.
 */
@Serializable
enum class ChangeOptionsStatusDto { Ok, Postponed, DirectoryIsNotWritable }

/**
 * Only the two failure outcomes carry a reason; `WillSucceedDto` is a singleton.
 */
@Serializable
sealed interface PreInstallCheckResultDto {
    @Serializable data object WillSucceedDto : PreInstallCheckResultDto
    @Serializable data class MayFailDto(val reason: LocalizableStringDto) : PreInstallCheckResultDto
    @Serializable data class WillFailDto(val reason: LocalizableStringDto) : PreInstallCheckResultDto
}

/**
 * Both the full HTML id and the link are optional.
 */
@Serializable
data class WhatsNewDto(val fullHtml: DataIdDto.TextIdDto?, val link: WhatsNewLink?)

/**
 * `released` and the license are optional; `whatsNew` is optional too, so a build may carry no
 * text ids at all.
 */
@Serializable
data class AvailableToolBuildDto(
    val buildNumber: BuildNumber,
    val toolId: ToolId,
    val toolName: String,
    val versionName: String,
    val displayName: String,
    val released: LocalDateTime?,
    val licenseAgreement: LicenseAgreement?,
    val whatsNew: WhatsNewDto?,
) {
    /**
     * `required` says whether the user has to accept this license.
     */
    @Serializable
    data class LicenseAgreement(val fullHtml: DataIdDto.TextIdDto, val required: Boolean)
}

/**
 * The stable version names the latest stable build; the description is always sent as a text id.
 */
@Serializable
data class AvailableToolDescriptionDto(
    val description: DataIdDto.TextIdDto,
    val homeUrl: String,
    val additionalLinks: List<ProductOverviewAdditionalLink>?,
    val stableVersion: StableVersion,
) {
    @Serializable
    data class StableVersion(val name: String, val latestBuild: BuildNumber)
}

/**
 * Each option is null when it is not offered; `failedUpdate` describes the last update attempt
 * that failed, if any.
 */
@Serializable
data class ChangeOptionsDescriptionDto(
    val update: AvailableToolBuildDto?,
    val skippedUpdate: AvailableToolBuildDto?,
    val downgrade: AvailableToolBuildDto?,
    val status: ChangeOptionsStatusDto,
    val failedUpdate: FailedUpdate?,
)

/**
 * A tool that can be started from the parent tool, with its own executable, arguments and optional
 * icon.
 */
@Serializable
data class ChildToolDto(val title: String, val icon: DataIdDto.ImageIdDto?, val executable: String, val arguments: List<String>)

/**
 * The notification is optional; when present it carries an expired flag and a deadline.
 */
@Serializable
data class EnterpriseDto(val notification: Notification?) {
    /**
     * `isExpired` is sent alongside the deadline rather than derived from it.
     */
    @Serializable
    data class Notification(val isExpired: Boolean, val deadline: Instant, val description: String)
}


/**
 * `licenseInfo` and `revisionInfo` have default values, so JSON without them still decodes to
 * null. The other nullable fields have no default and are expected in the input.
 */
@Serializable
data class ToolDescriptionDto(
    val toolId: ToolId,
    val toolName: String,
    val versionName: String,
    val buildNumber: BuildNumber,
    val productCode: String?,
    val state: StateDto,
    val executable: String?,
    val arguments: List<String>?,
    val changeOptions: ChangeOptionsDescriptionDto,
    val icon: DataIdDto.ImageIdDto?,
    val enterprise: EnterpriseDto?,
    val reSharper: Boolean?,
    val childTools: List<ChildToolDto>?,
    val whatsNewAvailable: Boolean,
    val otherVersionsAreAvailable: Boolean,
    val additionalLinks: List<ProductOverviewAdditionalLink>,
    val releaseDate: String?,
    val vendor: String?,
    val isUnmanaged: Boolean?,
    val supportsUpdateAndUninstall: Boolean,
    val licenseInfo: LicenseInfo? = null,
    val revisionInfo: RevisionInfo? = null,
) {
    /**
     * Every state carries a title, whether the tool is installed and whether it can be cancelled;
     * each variant adds only its own extras.
     */
    @Serializable
    sealed interface StateDto {
        val title: LocalizableStringDto
        val isInstalled: Boolean
        val isCancelable: Boolean

        /**
         * Carries only the three common fields.
         */
        @Serializable data class Idle(override val title: LocalizableStringDto, override val isInstalled: Boolean, override val isCancelable: Boolean) : StateDto
        /**
         * Carries only the three common fields.
         */
        @Serializable data class Refreshing(override val title: LocalizableStringDto, override val isInstalled: Boolean, override val isCancelable: Boolean) : StateDto
        /**
         * Carries only the three common fields.
         */
        @Serializable data class Uninstalling(override val title: LocalizableStringDto, override val isInstalled: Boolean, override val isCancelable: Boolean) : StateDto
        /**
         * Adds an optional localizable reason to the common fields.
         */
        @Serializable data class Terminal(override val title: LocalizableStringDto, override val isInstalled: Boolean, override val isCancelable: Boolean, val reason: LocalizableStringDto?) : StateDto
        /**
         * Adds the restart state used while configuration is pending.
         */
        @Serializable data class ConfigurationPending(override val title: LocalizableStringDto, override val isInstalled: Boolean, override val isCancelable: Boolean, val restartState: com.jetbrains.toolbox.tools.model.ChannelState.SupportRestart.State) : StateDto
        /**
         * `progressState` is a progress id to follow the update by; `isLaunchable` tells whether
         * the tool can be started meanwhile.
         */
        @Serializable data class Updating(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
            val isLaunchable: Boolean,
            val configurator: LocalizableStringDto?,
            val progressState: NetworkProgressId?,
        ) : StateDto
        /**
         * The pending update's reason reuses `UninstallResultDto`, so it can list running
         * processes through `Running`; the version it will update to travels as a name.
         */
        @Serializable data class UpdatePending(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
            val reason: UninstallResultDto,
            val restartState: com.jetbrains.toolbox.tools.model.ChannelState.SupportRestart.State,
            val updateVersionName: String,
        ) : StateDto
    }

    /** The texts and images this description refers to. */
    val allDataIds: List<DataIdDto>
        get() = listOfNotNull(icon) + childTools.orEmpty().mapNotNull { it.icon } +
            listOfNotNull(changeOptions.update, changeOptions.skippedUpdate, changeOptions.downgrade).flatMap { it.allDataIds }
}

/**
 * License HTML comes first, then what's-new HTML, with nulls dropped.
 * `ToolDescriptionDto.allDataIds` adds these to its icon and child icons: an icon, two child tools
 * of which one has an icon, and an update with both texts gives 1 + 1 + 2 = 4 ids.
 */
val AvailableToolBuildDto.allDataIds: List<DataIdDto>
    get() = listOfNotNull(licenseAgreement?.fullHtml, whatsNew?.fullHtml)

/**
 * Always exactly one id, because the description is not nullable.
 */
val AvailableToolDescriptionDto.allDataIds: List<DataIdDto>
    get() = listOf(description)

/**
 * Zero or one id.
 */
val WhatsNewDto.allDataIds: List<DataIdDto>
    get() = listOfNotNull(fullHtml)

/**
 * Four results are singletons; the others carry the blocker's name, the running processes or a
 * failure message.
 */
@Serializable
sealed interface UninstallResultDto {
    @Serializable data object Success : UninstallResultDto
    @Serializable data object NotSupported : UninstallResultDto
    @Serializable data object DirectoryIsNotWritable : UninstallResultDto
    @Serializable data object UninstallerStarted : UninstallResultDto
    @Serializable data object UninstallerUnavailable : UninstallResultDto
    @Serializable data class Blocked(val by: String) : UninstallResultDto
    // Each process reports whether it runs from the tool's own directory; its executable path may
    // be unknown.
    @Serializable data class Running(val processes: List<Process>) : UninstallResultDto {
        @Serializable data class Process(val pid: Long, val name: String, val executablePath: String?, val fromToolDirectory: Boolean)
    }
    @Serializable data class UninstallerProcessFailure(val reason: String) : UninstallResultDto
    @Serializable data class UnknownFailure(val reason: String) : UninstallResultDto
}

/**
 * `projects` defaults to null, so a status without that field still decodes; each of the three
 * links is optional.
 */
@Serializable
data class UnattendedHostStatusDto(
    val appPid: Long,
    val appVersion: String,
    val runtimeVersion: String,
    val unattendedMode: Boolean,
    val backendUnresponsive: Boolean,
    val modalDialogIsOpened: Boolean,
    val idePath: String,
    val joinLink: String?,
    val httpLink: String?,
    val gatewayLink: String?,
    val projects: List<ProjectDto>? = null,
) {
    /**
     * The idle time is given in seconds.
     */
    @Serializable
    data class ProjectDto(val controllerConnected: Boolean, val secondsSinceLastControllerActivity: Long, val backgroundTasksRunning: Boolean)
}

/**
 * The workspace id, link and error are all optional; `users` is always sent, possibly empty.
 */
@Serializable
data class AirStatusDto(val workspaceId: String?, val link: String?, val error: String?, val users: List<UserInfoDto>) {
    /**
     * First and last seen times are Long values with a flag marking a user who is gone.
     */
    @Serializable
    data class UserInfoDto(val name: String, val firstSeenUTC: Long, val lastSeenUTC: Long, val gone: Boolean)
}

/**
 * The mode the IDE reports running in.
 */
@Serializable
enum class IntelliJAppModeDto { Default, RemoteDev }

/**
 * An open project's name, with a path that may be missing.
 */
@Serializable
data class IntelliJStatusProjectDto(val name: String, val path: String?)

/**
 * An IntelliJ status record with the open projects, the process id and responsiveness and activity
 * flags.
 */
@Serializable
data class IntelliJStatusJsonDto(
    val appMode: IntelliJAppModeDto,
    val joinLink: String?,
    val isUserPresent: Boolean,
    val secondSinceLastUserActivity: Long,
    val isBackgroundTaskRunning: Boolean,
    val isModalDialogOpen: Boolean,
    val isUiThreadResponsive: Boolean,
    val pid: Long,
    val openProjects: List<IntelliJStatusProjectDto>,
)

/**
 * Wraps a string so that it can be a set element and a lookup key in `ToolProcessService`.
 */
@Serializable
data class ToolProcessIdDto(val value: String)

/** A remote IDE's remote-development status. */
@Serializable
sealed interface ToolRemoteDevStatusDto {
    /**
     * The tool id and build number are plain strings here, not `ToolId` and `BuildNumber`.
     */
    @Serializable data class IntelliJRemoteDevStatusDto(val pid: Long, val joinLink: String, val isControllerConnected: Boolean, val secondsSinceLastControllerActivity: Long, val backgroundTasksRunning: Boolean, val toolId: String, val buildNumber: String) : ToolRemoteDevStatusDto
}

/**
 * `ExitingDto` wraps the state it left, so states nest: a normal shutdown of an active tool is
 * `ExitingDto(false, ToolActiveDto(...))`.
 */
@Serializable
sealed interface ToolProcessStateDto {
    /**
     * The state when there is no process.
     */
    @Serializable data object NoProcessDto : ToolProcessStateDto
    /**
     * The process exists; its channel and remote status may be unknown.
     */
    @Serializable data class ProcExistsDto(val pid: Long, val channelId: RemoteChannelId?, val remoteDevStatus: ToolRemoteDevStatusDto?) : ToolProcessStateDto
    /**
     * Same fields as `ToolErrorDto`, including the open projects.
     */
    @Serializable data class ToolActiveDto(val pid: Long, val channelId: RemoteChannelId?, val projects: List<String>, val remoteDevStatus: ToolRemoteDevStatusDto?) : ToolProcessStateDto
    /**
     * Same fields as `ToolActiveDto`, including the open projects.
     */
    @Serializable data class ToolErrorDto(val pid: Long, val channelId: RemoteChannelId?, val projects: List<String>, val remoteDevStatus: ToolRemoteDevStatusDto?) : ToolProcessStateDto
    /**
     * `forced` tells whether the exit is forced.
     */
    @Serializable data class ExitingDto(val forced: Boolean, val previousState: ToolProcessStateDto) : ToolProcessStateDto
    /**
     * `wasRemoteIde` keeps the remote-IDE fact after the process is gone.
     */
    @Serializable data class TerminatedDto(val channelId: RemoteChannelId?, val wasRemoteIde: Boolean) : ToolProcessStateDto
}

/**
 * `selectedUpdateToOption` picks among `updateToOptions`; `intelliJOptions` is present only for
 * tools that have them.
 */
@Serializable
data class ToolSettingsDto(
    val title: String,
    val installUpdateAutomatically: LockableValueDto<Boolean>,
    val customName: String?,
    val updateToOptions: List<UpdateOptionDto>,
    val selectedUpdateToOption: Int,
    val keepUsingVersionToggle: Boolean,
    val keepUsingVersionName: String?,
    val installLocation: InstallLocationDto,
    val intelliJOptions: IntelliJOptionsDto?,
) {
    /**
     * Generic form of the lockable value, used here for the automatic-update flag.
     */
    @Serializable data class LockableValueDto<T>(val value: T, val isLocked: Boolean)
    /**
     * Each option carries its own order number, an optional description and warning, and the
     * `avoidBetterQualities` flag.
     */
    @Serializable data class UpdateOptionDto(val order: Int, val text: String, val description: String?, val warning: String?, val avoidBetterQualities: Boolean)
    /**
     * The full path is sent alongside a separate path for display.
     */
    @Serializable data class InstallLocationDto(val fullPath: String, val displayPath: String)
    /**
     * `xmx` and `defaultXmx` are nullable Ints, sent together with the flag for default VM
     * options.
     */
    @Serializable data class IntelliJOptionsDto(val defaultSettingsLocation: String, val ideDirectories: IDEDirectories, val useDefaultVmOptions: Boolean, val xmx: Int?, val defaultXmx: Int?)
}

/**
 * Only the custom name, as sent by `getCompactSettings`.
 */
@Serializable
data class CompactToolSettingsDto(val customName: String?)

/** The agent's catalogue of tools it can install. */
@Serializable
data class AvailableToolsListDto(val tools: List<Tool>) {
    /**
     * Only the license info has a default and can be left out of the input; the latest stable
     * build and version name are always present.
     */
    @Serializable
    data class Tool(
        val toolId: ToolId,
        val name: String,
        val icon: DataIdDto.ImageIdDto?,
        val vendor: String?,
        val description: DataIdDto.TextIdDto?,
        val htmlDescription: DataIdDto.TextIdDto?,
        val launched: Boolean,
        val languages: List<SupportedLanguage>,
        val latestStableBuild: BuildNumber,
        val latestStableVersionName: String,
        val freshnessPeriod: FreshnessPeriodDto?,
        val licenseInfo: LicenseInfo? = null,
    )

    /**
     * Up to three ids per tool, nulls dropped: two tools, one with an icon only and one with all
     * three, give 4 ids.
     */
    val allDataIds: List<DataIdDto>
        get() = tools.flatMap { listOfNotNull(it.icon, it.description, it.htmlDescription) }
}

/** How to pick an IDE build on the agent. */
@Serializable
sealed interface ToolSearchRuleDto

/**
 * Matches a build number by pattern; componentIndex picks which component of the number the
 * pattern applies to.
 */
@Serializable
data class BuildNumberRuleDto(val pattern: String, val componentIndex: Int) : ToolSearchRuleDto

/**
 * Matches builds by product code pattern.
 */
@Serializable
data class ProductCodeRuleDto(val pattern: String) : ToolSearchRuleDto

/**
 * Identifies a build by tool id, product code, version name and build number.
 */
@Serializable
data class UniversalIntellijToolBuildDescriptorDto(
    val toolId: ToolId,
    val productCode: String,
    val versionName: String,
    val buildNumber: BuildNumber,
)

/** An update the agent made on its own, to the [target] build. */
@Serializable
data class ToolAutoUpdateDto(val target: UniversalIntellijToolBuildDescriptorDto)
