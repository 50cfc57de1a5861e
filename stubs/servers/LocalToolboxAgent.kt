// Stand-in for the agent that the program deploys over SSH and talks to (the agent program is not in this tree): a plain
// main that the deploy starts as the agent archive's bin/toolbox-cli. It prints the CONNECTION DETAILS line, takes the
// forwarded connections with their token and serves them with the program's own agent side (rpcServerModule: handshake,
// kRPC server, keepalive, idle exit), one ToolboxRPCFactory per service that the program calls. The tools it offers and
// has installed, their settings and projects come from the JSON file it is given; what the program changes (install,
// uninstall, update, roll-back, a skipped build, settings, a project opened) and the tools' freshness marks are kept in
// memory for the run. It downloads, installs and starts no IDE.
package servers

import com.jetbrains.app.daemon.agent.deploy.DaemonConnectionDetails
import com.jetbrains.app.daemon.agent.deploy.DaemonListenOn
import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ExitTriggerImpl
import com.jetbrains.toolbox.agentNetworkApi.commandExecutor.CommandExecutorService
import com.jetbrains.toolbox.agentNetworkApi.commandExecutor.dto.CommandExecutionRequestDto
import com.jetbrains.toolbox.agentNetworkApi.commandExecutor.dto.CommandExecutionResultDto
import com.jetbrains.toolbox.agentNetworkApi.data.NetworkDataService
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.logs.LogService
import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.projects.ProjectManipulationService
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DirectoryValidationErrorDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DiskUsageDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.EnvironmentInfoDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolWithInfoDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LockableBooleanDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.AirLaunchResult
import com.jetbrains.toolbox.agentNetworkApi.tools.BackendLaunchResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.IntellijToolBuildQueryService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolAndProjectInfo
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolProcessService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolboxRefreshService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolsListDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.BuildNumberRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ChangeOptionsDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ChangeOptionsStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.CompactToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessPeriodDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.MultipartBlobDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.PreInstallCheckResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ProductCodeRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSearchRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UninstallResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UniversalIntellijToolBuildDescriptorDto
import com.jetbrains.toolbox.agentNetworkApiUtils.agentNetworkApiUtilsModule
import com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto
import com.jetbrains.toolbox.gateway.impl.toUniversalIdeaToolBuildDescriptor
import com.jetbrains.toolbox.gateway.project.model.CachedEnvironmentDto
import com.jetbrains.toolbox.gateway.remote.EnterpriseAccountData
import com.jetbrains.toolbox.gateway.remote.EnterpriseAuthenticationService
import com.jetbrains.toolbox.gateway.remote.GoogleAccountData
import com.jetbrains.toolbox.gateway.remote.GoogleAuthenticationService
import com.jetbrains.toolbox.gateway.remote.JBAccountData
import com.jetbrains.toolbox.gateway.remote.JBAuthenticationService
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.impl.BackgroundTaskSchedulerImpl
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.rpc.RemoteToolboxProcess
import com.jetbrains.toolbox.rpc.RemoteToolboxServer
import com.jetbrains.toolbox.rpc.ToolboxRPCFactory
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.rpc.rpcServerModule
import com.jetbrains.toolbox.settings.Freshness
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.BuildNumberRule
import com.jetbrains.toolbox.tools.ProductCodeRule
import com.jetbrains.toolbox.tools.match
import com.jetbrains.toolbox.tools.model.AvailableVersions
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.encoding.Base64
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toDeprecatedInstant
import kotlinx.datetime.todayIn
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/** The data file: the tools the agent offers, those it has installed, where it installs them. */
@Serializable
internal data class AgentData(
  val installLocation: String,
  val tools: List<OfferedTool>,
  val installed: List<InstalledTool> = emptyList(),
  val updateToolsAutomatically: Boolean = false,
  val instantRollback: Boolean? = null,
)

@Serializable
internal data class OfferedTool(
  val toolId: ToolId,
  val name: String,
  val productCode: String,
  val versionName: String,
  val buildNumber: BuildNumber,
  val vendor: String? = null,
  val description: String? = null,
  /** The day the tool was first released, which its freshness marks count from (the day of the mark when not given). */
  val launched: LocalDate? = null,
)

/** A tool installed in its channel, with its settings and its recent projects (the last opened first). */
@Serializable
internal data class InstalledTool(
  val channelId: String,
  val toolId: ToolId,
  val versionName: String,
  val buildNumber: BuildNumber,
  val autoUpdate: Boolean = false,
  val customName: String? = null,
  val keepUsingVersion: Boolean = false,
  val updateToOption: Int = 0,
  val projects: List<String> = emptyList(),
  /** The newer build whose update the user skipped. */
  val skippedBuild: BuildNumber? = null,
)

/** The agent's services over [data], which they change in memory. */
internal class LocalAgent(initial: AgentData, private val reload: () -> AgentData = { initial }) {
  val data = MutableStateFlow(initial)
  /** How far the user has seen each offered tool (revealed in a list, explored on its page), as the program marks its own. */
  private val freshness = MutableStateFlow(emptyMap<ToolId, FreshnessPeriodDto>())

  private fun offered(toolId: ToolId) = data.value.tools.firstOrNull { it.toolId == toolId }
  private fun installed(channelId: RemoteChannelId) = data.value.installed.firstOrNull { it.channelId == channelId.value }
  private fun change(channelId: RemoteChannelId, transform: (InstalledTool) -> InstalledTool) =
    data.update { d -> d.copy(installed = d.installed.map { if (it.channelId == channelId.value) transform(it) else it }) }
  private fun <T> channel(channelId: RemoteChannelId, view: InstalledTool.() -> T): Flow<T?> =
    data.map { installed(channelId)?.view() }.distinctUntilChanged()
  private fun description(toolId: ToolId) = DataIdDto.TextIdDto("description/$toolId")

  /** The build the file offers for the channel's tool when it is newer ([newer]) or older than the installed one. */
  private fun InstalledTool.offeredBuild(newer: Boolean) =
    offered(toolId)?.takeIf { if (newer) it.buildNumber > buildNumber else it.buildNumber < buildNumber }
  private val newerBuild: InstalledTool.() -> OfferedTool? = { offeredBuild(true)?.takeIf { it.buildNumber != skippedBuild } }
  private val skippedNewerBuild: InstalledTool.() -> OfferedTool? = { offeredBuild(true)?.takeIf { it.buildNumber == skippedBuild } }
  private val olderBuild: InstalledTool.() -> OfferedTool? = { offeredBuild(false) }
  private fun AgentData.offeredBuild(toolId: ToolId, versionName: String, buildNumber: BuildNumber) =
    tools.firstOrNull { it.toolId == toolId && it.versionName == versionName && it.buildNumber == buildNumber }
  private fun OfferedTool.toBuildDto() = AvailableToolBuildDto(buildNumber, toolId, name, versionName, "$name $versionName", null, null, null)

  /** Whether the channel's tool can change to the build that [target] picks, and the change itself. */
  private fun canChange(channelId: RemoteChannelId, target: InstalledTool.() -> OfferedTool?) =
    if (installed(channelId)?.target() != null) PreInstallCheckResultDto.WillSucceedDto
    else PreInstallCheckResultDto.WillFailDto(LocalizableStringDto.KeepAsIs("The agent offers no such build of the tool in channel ${channelId.value}"))
  private fun changeTo(channelId: RemoteChannelId, target: InstalledTool.() -> OfferedTool?) = change(channelId) { tool ->
    tool.target()?.let { tool.copy(versionName = it.versionName, buildNumber = it.buildNumber, skippedBuild = null) } ?: tool
  }

  /**
   * Marks [toolId] with [stage] for the stage's period from the tool's release. A mark in force is replaced only by a
   * later stage, and one run out never: the program's rule, which StorageManager.setToolFreshness applies to its own.
   */
  private fun mark(toolId: ToolId, stage: Freshness) = freshness.update { marks ->
    val current = marks[toolId]
    if (current != null && !with(DtoMappers) { current.toFreshnessPeriod() }.canBeUpgradedTo(stage)) return@update marks
    val until = (offered(toolId)?.launched ?: Clock.System.todayIn(TimeZone.UTC)).plus(stage.days).atStartOfDayIn(TimeZone.UTC)
    marks + (toolId to FreshnessPeriodDto(FreshnessDto.valueOf(stage.name), until.toDeprecatedInstant()))
  }

  private fun InstalledTool.toDto() = ToolDescriptionDto(
    toolId, offered(toolId)?.name ?: toolId.value, versionName, buildNumber, offered(toolId)?.productCode,
    ToolDescriptionDto.StateDto.Idle(LocalizableStringDto.KeepAsIs("Idle"), isInstalled = true, isCancelable = false),
    executable = null, arguments = null, ChangeOptionsDescriptionDto(newerBuild()?.toBuildDto(), skippedNewerBuild()?.toBuildDto(),
      olderBuild()?.toBuildDto(), ChangeOptionsStatusDto.Ok, null),
    icon = null, enterprise = null, reSharper = null, childTools = null, whatsNewAvailable = false,
    otherVersionsAreAvailable = offered(toolId)?.buildNumber.let { it != null && it != buildNumber }, additionalLinks = emptyList(),
    releaseDate = null, vendor = offered(toolId)?.vendor,
    isUnmanaged = false, supportsUpdateAndUninstall = true,
  )

  private fun InstalledTool.settings() = ToolSettingsDto(
    offered(toolId)?.name ?: toolId.value, ToolSettingsDto.LockableValueDto(autoUpdate, false), customName, emptyList(),
    updateToOption, keepUsingVersion, versionName.takeIf { keepUsingVersion },
    File(data.value.installLocation, channelId).path.let { ToolSettingsDto.InstallLocationDto(it, it) }, null,
  )

  val tools = object : ToolManipulationService by notInStandIn() {
    override fun availableToolsList() = combine(data, freshness) { d, marks ->
      AvailableToolsListDto(d.tools.map {
        AvailableToolsListDto.Tool(it.toolId, it.name, null, it.vendor, it.description?.let { _ -> description(it.toolId) }, null,
          it.launched != null, emptyList(), it.buildNumber, it.versionName, marks[it.toolId])
      })
    }.distinctUntilChanged()
    // The stand-in updates nothing on its own.
    override fun autoUpdates() = emptyFlow<Nothing>()
    override fun getInstalledTool(channelId: RemoteChannelId) = channel(channelId) { toDto() }
    override fun findInstalledTool(toolId: ToolId, versionName: String, buildNumber: BuildNumber) = data.map { d ->
      d.installed.firstOrNull { it.toolId == toolId && it.versionName == versionName && it.buildNumber == buildNumber }
        ?.let { RemoteChannelId(it.channelId) to it.toDto() }
    }.distinctUntilChanged()
    override fun getOrderedInstalledTools(toolId: ToolId?) =
      data.map { d -> d.installed.filter { toolId == null || it.toolId == toolId }.map { RemoteChannelId(it.channelId) to it.toDto() } }
        .distinctUntilChanged()
    override suspend fun getToolInfo(channelId: RemoteChannelId) = installed(channelId)?.let { it.toolId to it.buildNumber }
    override suspend fun getInstallationPath(channelId: RemoteChannelId) =
      installed(channelId)?.let { File(data.value.installLocation, it.channelId).path }
    override fun getAvailableToolBuild(toolId: ToolId, versionName: String, buildNumber: BuildNumber) =
      data.map { it.offeredBuild(toolId, versionName, buildNumber)?.toBuildDto() }.distinctUntilChanged()
    // The file offers one build of each tool, a release.
    override fun getAvailableVersions(toolId: ToolId) = data.map { d ->
      AvailableVersions(d.tools.filter { it.toolId == toolId }.map {
        AvailableVersions.Version(it.versionName, true, false, AvailableVersions.Build(it.buildNumber, null), "Release")
      })
    }.distinctUntilChanged()
    override fun getAvailableTool(toolId: ToolId) = data.map { d ->
      d.tools.firstOrNull { it.toolId == toolId }?.let {
        AvailableToolDescriptionDto(description(it.toolId), "", null, AvailableToolDescriptionDto.StableVersion(it.versionName, it.buildNumber))
      }
    }.distinctUntilChanged()
    override suspend fun canInstall(toolId: ToolId, versionName: String, buildNumber: BuildNumber) =
      if (data.value.offeredBuild(toolId, versionName, buildNumber) != null) PreInstallCheckResultDto.WillSucceedDto
      else PreInstallCheckResultDto.WillFailDto(LocalizableStringDto.KeepAsIs("The agent does not offer $toolId $versionName ($buildNumber)"))
    override suspend fun revealed(toolId: ToolId) = mark(toolId, Freshness.Revealed)
    override suspend fun explored(toolId: ToolId) = mark(toolId, Freshness.Explored)
    override suspend fun canUpdate(channelId: RemoteChannelId) = canChange(channelId, newerBuild)
    override suspend fun update(channelId: RemoteChannelId) = changeTo(channelId, newerBuild)
    override suspend fun updateAll() = data.value.installed.forEach { changeTo(RemoteChannelId(it.channelId), newerBuild) }
    override suspend fun canDowngrade(channelId: RemoteChannelId) = canChange(channelId, olderBuild)
    override suspend fun downgrade(channelId: RemoteChannelId) = changeTo(channelId, olderBuild)
    override suspend fun skipUpdate(channelId: RemoteChannelId, buildNumber: BuildNumber) = change(channelId) { it.copy(skippedBuild = buildNumber) }
    override suspend fun canUpdateToSkipped(channelId: RemoteChannelId) = canChange(channelId, skippedNewerBuild)
    override suspend fun updateToSkipped(channelId: RemoteChannelId) = changeTo(channelId, skippedNewerBuild)
    // The isUnmanaged argument is ignored: every channel installed here is listed as managed,
    // since toDto always reports isUnmanaged = false. The new channel id is the tool id with the
    // lowest free number, so with IDEA-1 and IDEA-3 taken the next IDEA install gets IDEA-2.
    override suspend fun install(toolId: ToolId, versionName: String, buildNumber: BuildNumber, isUnmanaged: Boolean) = data.update { d ->
      val channelId = generateSequence(1) { it + 1 }.map { "$toolId-$it" }.first { id -> d.installed.none { it.channelId == id } }
      d.copy(installed = d.installed + InstalledTool(channelId, toolId, versionName, buildNumber))
    }
    override suspend fun canUninstall(channelId: RemoteChannelId) =
      if (installed(channelId) != null) UninstallResultDto.Success else UninstallResultDto.UnknownFailure("No tool is installed in channel ${channelId.value}")
    override suspend fun uninstall(channelId: RemoteChannelId) =
      data.update { d -> d.copy(installed = d.installed.filter { it.channelId != channelId.value }) }
  }

  val toolSettings = object : ToolSettingsService by notInStandIn() {
    override fun getAllSettings() =
      data.map { d -> d.installed.associate { RemoteChannelId(it.channelId) to it.settings() } }.distinctUntilChanged()
    override fun getCompactSettings() = data.map { d ->
      d.installed.associate { RemoteChannelId(it.channelId) to CompactToolSettingsDto(it.customName) }
    }.distinctUntilChanged()
    override fun getSettings(channelId: RemoteChannelId) = channel(channelId) { settings() }
    override suspend fun setAutoUpdate(channelId: RemoteChannelId, value: Boolean) = change(channelId) { it.copy(autoUpdate = value) }
    override suspend fun setCustomName(channelId: RemoteChannelId, value: String?) = change(channelId) { it.copy(customName = value) }
    override suspend fun selectUpdateToOption(channelId: RemoteChannelId, variant: Int) = change(channelId) { it.copy(updateToOption = variant) }
    override suspend fun setKeepUsingVersion(channelId: RemoteChannelId, value: Boolean) = change(channelId) { it.copy(keepUsingVersion = value) }
  }

  val settings = object : SettingsService by notInStandIn() {
    override fun settings() = data.map { d ->
      SettingsDto(d.installLocation, d.installLocation, LockableBooleanDto(d.updateToolsAutomatically, false), d.instantRollback)
    }.distinctUntilChanged()
    override suspend fun getEnvironmentInfo() =
      EnvironmentInfoDto(EnvironmentInfoDto.OsDto(Os.current, Os.currentVersion), EnvironmentInfoDto.SystemInfoDto(CpuArch.current))
    override suspend fun validateInstallLocation(location: String) = File(location).let {
      when {
        !it.exists() -> DirectoryValidationErrorDto.NotExists
        !it.isDirectory -> DirectoryValidationErrorDto.NotDirectory
        !it.canWrite() -> DirectoryValidationErrorDto.NotWritable
        else -> null
      }
    }
    override suspend fun setInstallLocation(location: String) = data.update { it.copy(installLocation = location) }
    override suspend fun setUpdateAllAutomatically(value: Boolean) = data.update { it.copy(updateToolsAutomatically = value) }
    override suspend fun setInstantRollback(value: Boolean) = data.update { it.copy(instantRollback = value) }
    // Kept only: the stand-in reaches no network through a proxy.
    var proxyPassword: String? = null
    override suspend fun setProxyPassword(password: String?) { proxyPassword = password }
    // A single default descriptor that never changes, whatever the host is.
    override fun environmentDescriptor() = flowOf(EnvironmentDescriptorDto())
  }

  /** The stand-in keeps no files: no backups, downloads or leftovers take space. */
  val diskUsage = object : DiskUsageService by notInStandIn() {
    override fun diskUsage() = flowOf(DiskUsageDto(0, 0, 0, hasLeftovers = false, cleaningDownloadCache = false, removingPreviousVersions = false))
    override fun leftoverTools() = flowOf(emptyList<LeftoverToolWithInfoDto>())
  }

  /** Each path in an installed tool's recent projects is a project, which the tools that list it open. */
  val projects = object : ProjectManipulationService {
    override fun getProjects() = data.map { d ->
      val methods = d.installed.map {
        CachedEnvironmentDto.InstalledToolLaunchMethod(it.channelId, RemoteChannelId(it.channelId), it.toolId,
          it.customName ?: offered(it.toolId)?.name ?: it.toolId.value, null)
      }
      CachedEnvironmentDto("", "", d.installed.flatMap { it.projects }.distinct().map { path ->
        CachedEnvironmentDto.Project(path, File(path).name, path, listOf(path), null, null,
          Instant.fromEpochMilliseconds(File(path).lastModified()), d.installed.indices.filter { path in d.installed[it].projects })
      }, methods)
    }.distinctUntilChanged()
  }

  /** Opening a project puts it first in its tool's recent projects; no IDE is started. */
  val launcher = object : ToolLauncherService {
    override suspend fun launchTool(info: ToolAndProjectInfo) = BackendLaunchResultDto.Failure(open(info))
    override suspend fun launchAir(info: ToolAndProjectInfo) = AirLaunchResult.Failure(open(info))
    /** Why the tool did not start. */
    private fun open(info: ToolAndProjectInfo): LocalizableStringDto {
      val tool = installed(info.channelId) ?: return LocalizableStringDto.KeepAsIs("No tool in channel ${info.channelId.value}")
      info.projectPath?.let { path -> change(info.channelId) { it.copy(projects = listOf(path) + (it.projects - path)) } }
      val what = listOfNotNull(tool.toolId.value, info.projectPath).joinToString(" with ")
      Logger.info { "Asked to open $what" }
      return LocalizableStringDto.KeepAsIs("The agent stand-in starts no IDE ($what)")
    }
  }

  val processes = object : ToolProcessService by notInStandIn() {
    // No process is ever reported, and getState gives NoProcessDto for any id asked.
    override fun processes() = flowOf(emptySet<ToolProcessIdDto>())
    override fun getState(id: ToolProcessIdDto) = flowOf(ToolProcessStateDto.NoProcessDto)
  }

  val texts = object : NetworkDataService by notInStandIn() {
    override suspend fun getText(id: String) =
      data.value.tools.firstOrNull { description(it.toolId).value == id }?.let { it.description.orEmpty() } ?: throw NoSuchElementException(id)
  }

  /** The stand-in runs no tool, so no tool has written logs; the agent's logs are a zip of its data as it stands. */
  val toolLogs = object : LogsCollectorService {
    override suspend fun logExists(channelId: RemoteChannelId) = false
    // Both arguments are ignored: every call yields the same single-entry zip of the agent's whole
    // data as it stands, whichever channel is named and whether or not tool logs are wanted.
    override fun collectLogs(channelId: RemoteChannelId?, includeToolLogs: Boolean) = flow {
      val zip = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("agent.json")); it.write(Json.encodeToString(data.value).toByteArray()) }
      }.toByteArray()
      emit(MultipartBlobDto.BeginDto("application/zip", zip.size.toLong()))
      emit(MultipartBlobDto.PartDto(Base64.encode(zip)))
      emit(MultipartBlobDto.EndDto)
    }
  }

  /** The IDE builds that the file offers, and those installed, that meet all the rules of an IDE link. */
  val buildQuery = object : IntellijToolBuildQueryService {
    private fun List<UniversalIntellijToolBuildDescriptorDto>.meeting(rules: List<ToolSearchRuleDto>) = filter { build ->
      rules.all { rule ->
        when (rule) {
          is BuildNumberRuleDto -> BuildNumberRule(rule.pattern, rule.componentIndex)
          is ProductCodeRuleDto -> ProductCodeRule(rule.pattern)
        }.match(build.toUniversalIdeaToolBuildDescriptor())
      }
    }
    override suspend fun findBuilds(rules: List<ToolSearchRuleDto>) =
      data.value.tools.map { UniversalIntellijToolBuildDescriptorDto(it.toolId, it.productCode, it.versionName, it.buildNumber) }.meeting(rules)
    override suspend fun findInstalledBuilds(rules: List<ToolSearchRuleDto>) = data.value.installed.mapNotNull { tool ->
      offered(tool.toolId)?.let { UniversalIntellijToolBuildDescriptorDto(tool.toolId, it.productCode, tool.versionName, tool.buildNumber) }
    }.meeting(rules)
  }

  /** A refresh reads the tools the file offers again. */
  val refresh = object : ToolboxRefreshService {
    // Only the offered tools are read again. Installed tools, settings, skipped builds and recent
    // projects stay as they are in memory, so edits to the file's installed list, install location
    // or flags take effect only after a restart.
    override suspend fun scheduleRefresh() = data.update { it.copy(tools = reload().tools) }
  }

  val logs = object : LogService {
    // Its own log stays with the stand-in (its output on the host).
    override fun getLogs() = emptyFlow<String>()
  }

  val commands = object : CommandExecutorService {
    override suspend fun execute(request: CommandExecutionRequestDto): CommandExecutionResultDto {
      val (command, environment) = when (request) {
        is CommandExecutionRequestDto.Command -> request.command to request.environment
        is CommandExecutionRequestDto.Script -> listOf("sh", "-c", request.script) to request.environment
      }
      val process = ProcessBuilder(command).apply { environment().putAll(environment) }.start()
      return withContext(Dispatchers.IO) {
        val stderr = async { process.errorStream.readBytes() }
        val stdout = process.inputStream.readBytes()
        CommandExecutionResultDto(Base64.encode(stdout), Base64.encode(stderr.await()), process.waitFor())
      }
    }
  }

  /**
   * The accounts the program signs the agent in with on each connection: the stand-in reaches no service with them, so
   * it takes them, keeps none and never asks for a fresh token.
   */
  val jetBrainsAccount = object : JBAuthenticationService {
    override fun tokenRefreshRequests() = emptyFlow<String>()
    override suspend fun handleCredentials(data: JBAccountData) {}
  }
  val googleAccount = object : GoogleAuthenticationService {
    override fun tokenRefreshRequests() = emptyFlow<String>()
    override suspend fun handleCredentials(data: GoogleAccountData) {}
  }
  val organisationAccount = object : EnterpriseAuthenticationService {
    override suspend fun handleCredentials(data: EnterpriseAccountData) {}
  }

  val factories = listOf<ToolboxRPCFactory<*>>(
    ToolboxRPCFactory(ToolManipulationService::class) { tools },
    ToolboxRPCFactory(ToolSettingsService::class) { toolSettings },
    ToolboxRPCFactory(SettingsService::class) { settings },
    ToolboxRPCFactory(DiskUsageService::class) { diskUsage },
    ToolboxRPCFactory(ProjectManipulationService::class) { projects },
    ToolboxRPCFactory(ToolLauncherService::class) { launcher },
    ToolboxRPCFactory(ToolProcessService::class) { processes },
    ToolboxRPCFactory(NetworkDataService::class) { texts },
    ToolboxRPCFactory(LogService::class) { logs },
    ToolboxRPCFactory(LogsCollectorService::class) { toolLogs },
    ToolboxRPCFactory(IntellijToolBuildQueryService::class) { buildQuery },
    ToolboxRPCFactory(ToolboxRefreshService::class) { refresh },
    ToolboxRPCFactory(JBAuthenticationService::class) { jetBrainsAccount },
    ToolboxRPCFactory(GoogleAuthenticationService::class) { googleAccount },
    ToolboxRPCFactory(EnterpriseAuthenticationService::class) { organisationAccount },
    ToolboxRPCFactory(CommandExecutorService::class) { commands },
  )
}

/** For the members the program does not call: each fails, naming itself. */
private inline fun <reified T : Any> notInStandIn(): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw UnsupportedOperationException("${T::class.simpleName}.${method.name} is not in the agent stand-in")
  } as T

/** The first line of [input], read byte by byte so that nothing after it is taken from the stream. */
private fun readLine(input: InputStream): String =
  generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }.map { it.toChar() }.joinToString("")

/**
 * Runs the stand-in: `LocalToolboxAgentKt --version`, or `LocalToolboxAgentKt agent DATA_FILE` (the archive's
 * bin/toolbox-cli passes its data file; README). It serves until it has been idle for the program's agent idle timeout.
 */
fun main(args: Array<String>) {
  if (args.firstOrNull() == "--version") return println(Build.buildNumber)
  require(args.size == 2 && args[0] == "agent") { "usage: LocalToolboxAgentKt --version | agent DATA_FILE" }
  val read = { Json.decodeFromString<AgentData>(Files.readString(Path.of(args[1]))) }
  val agent = LocalAgent(read(), read)
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  val koin = koinApplication {
    modules(agentNetworkApiUtilsModule, rpcServerModule, module {
      single { scope }
      single<ExitTrigger> { ExitTriggerImpl(scope, scope) }
      // The agent's own settings start at the defaults, are held in memory for the run and are
      // never written anywhere.
      single<SettingsManager> {
        object : SettingsManager {
          override val settings = MutableStateFlow(SelfSettings())
          override fun updateSettings(transform: (SelfSettings) -> SelfSettings) = settings.update(transform)
        }
      }
      single<Clock> { Clock.System }
      single<BackgroundTaskScheduler> { BackgroundTaskSchedulerImpl(scope, TimeSource.Monotonic, flowOf(true)) }
      agent.factories.forEach { factory -> single<ToolboxRPCFactory<*>>(named(factory.clazz.qualifiedName!!)) { factory } }
    })
  }.koin
  val server = koin.get<RemoteToolboxServer>()
  // Listens only on the loopback address, on a port the OS picks, with a backlog of 50. The
  // CONNECTION DETAILS line printed below is the only place the port is given out.
  val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
  val token = UUID.randomUUID().toString()
  val details = DaemonConnectionDetails(DaemonListenOn.Tcp(listener.inetAddress.hostAddress, listener.localPort), authToken = token)
  println("CONNECTION DETAILS " + Json.encodeToString(details))
  System.out.flush()
  runBlocking {
    while (true) {
      // Connections are accepted one after another. Each is then served on its own coroutine in
      // the shared scope, so a slow or idle client does not hold up the next accept.
      val socket = runInterruptible(Dispatchers.IO) { listener.accept() }
      scope.launch(Dispatchers.IO) {
        // The program sends the token as the first line of each connection; a wrong one is closed unanswered.
        if (readLine(socket.getInputStream()) != token) return@launch socket.close()
        val stats = MutableStateFlow(TransportStatistics())
        server.serve(RemoteToolboxProcess("client ${socket.remoteSocketAddress}", socket.getInputStream(), socket.getOutputStream(), stats))
          ?.invokeOnCompletion { socket.close() } ?: socket.close()
      }
    }
  }
}
