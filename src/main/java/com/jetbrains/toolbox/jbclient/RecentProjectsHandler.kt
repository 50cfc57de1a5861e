/*
 * Serves the recent-projects websocket service to connected IDEs by pushing a list of remote
 * projects and carrying out the IDE's requests about them. For each connection, one coroutine
 * reads requests (launch, cancel launch, hide, view environment, collect logs) while another
 * combines the project model, hidden-project settings, environment state and available tools into
 * a list it re-sends on every change. Launches are tracked per connection in a map of Deferred
 * results, which guards against double launches and lets a later cancel request find the running
 * task. Helper functions at the end turn statuses, icons and agent states into the wire types used
 * by RecentProjectsResponse.
 */
package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.recents.RecentProjectsMetaInfo
import com.intellij.station.comms.common.recents.RecentProjectsRequest
import com.intellij.station.comms.common.recents.RecentProjectsResponse
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.filteredBy
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationWebsocketServiceHandler
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.asVersionValues
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import com.intellij.station.comms.common.recents.RecentProjectsResponse.HostStatus
import com.intellij.station.comms.common.recents.RecentProjectsResponse.ProjectIcon
import com.intellij.station.comms.common.utils.Image
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.image.resolve
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider

/**
 * Keeps no per-client state in its fields; everything tied to one IDE connection is created inside
 * connected and lives in clientScope.
 */
internal class RecentProjectsHandler(
  private val projectManager: ProjectManager,
  private val devEnvironmentManager: DevEnvironmentManager,
  private val settingsManager: SettingsManager,
  private val availableToolsFacade: AvailableToolsFacade,
  private val i18n: I18n,
  discovery: DiscoveryService,
  private val coroutineScope: CoroutineScope,
  private val actionsRunner: RecentProjectActionsRunner,
) : StationWebsocketServiceHandler<RecentProjectsRequest, RecentProjectsResponse>(discovery) {

  override val metaInfo: ServiceMetaInfo<RecentProjectsRequest, RecentProjectsResponse>
    get() = RecentProjectsMetaInfo

  /**
   * Only entries hidden from Recents are kept, mapped to the time they were hidden. When projects
   * or settings change, flatMapLatest switches to the newly built flow and drops the previous one.
   */
  private val recentProjects = projectManager
    .filteredBy { it is RemoteProject }
    .state
    .combine(settingsManager.settings) { model, settings ->
      collectRecentProjects(model, settings.getHiddenProjects(ProjectSettings.HiddenFrom.Recents))
    }
    .flatMapLatest { it }
    .onStart { }


  /**
   * Starts two coroutines in clientScope, a request loop and a list publisher, and returns without
   * suspending.
   */
  override fun connected(
    clientScope: CoroutineScope,
    client: TypedWebsocketClient<RecentProjectsRequest, RecentProjectsResponse>,
    fromIde: IdeConnection,
  ) {


    // Holds in-flight launches of this connection only, keyed by project, so a second launch
    // request for the same project is ignored and a cancel request can reach the task.
    val clientOpeningProjects = ConcurrentHashMap<ProjectId, Deferred<RecentProjectsResponse.OpenProjectError?>>()

    // Requests are handled one at a time in arrival order; connectedOpenProject does not suspend,
    // so a long launch never blocks the next request.
    clientScope.launch {
      for (requestedProjectId in client.incoming) {
        when (requestedProjectId) {
          is RecentProjectsRequest.LaunchProject -> connectedOpenProject(clientOpeningProjects, clientScope, client, requestedProjectId.projectId)
          is RecentProjectsRequest.CancelProjectLaunching -> connectedCancelProjectOpening(clientOpeningProjects, requestedProjectId.projectId)
          is RecentProjectsRequest.HideProject -> hideProject(requestedProjectId.projectId)
          is RecentProjectsRequest.ViewEnvironment -> with(actionsRunner) { viewEnvironmentInToolbox(requestedProjectId.environmentId) }
          is RecentProjectsRequest.CollectLogs -> with(actionsRunner) { collectEnvironmentLogs(requestedProjectId.environmentId) }
        }
      }
    }

    // When this publisher ends for any reason, the completion handler below closes the client
    // connection.
    clientScope.launch {
      // Re-runs whenever the recent list or the available-tools version changes, and keeps only
      // projects whose tool belongs to the connected IDE's product code; a project bound to
      // another product's tool is left out for this client.
      val flow = combine(
        recentProjects,
        availableToolsFacade
          .observeAvailableToolsVersion()
          .asVersionValues()
      ) { recent, availableToolsVersion ->
        val tools = availableToolsFacade.getToolIdsForProduct(fromIde.productCode, availableToolsVersion)
        recent.filter {
          it.toolId in tools
        }
      }

      // collectLatest drops a send that is still suspended once a newer list arrives, so the
      // client gets the latest list rather than a backlog.
      flow.collectLatest { list ->
        client.send(RecentProjectsResponse.RecentProjects(list.map { it.toResponse() }))
      }
    }.invokeOnCompletion {
      // The completion handler is a plain callback, so the close call is made from a new
      // coroutine.
      clientScope.launch {
        client.close()
      }

      // Cancellation is the usual way this coroutine ends when the client goes away, so only other
      // failures are logged.
      if (it != null && it !is CancellationException) {
        Logger.error(it, "Client recent projects handler failed")
      }
    }

  }

  /**
   * Returns null on success or an OpenProjectError describing why the project could not be opened.
   * It reads one snapshot of the project model, so later model changes do not affect this attempt.
   */
  private suspend fun openProjectImpl(projectId: String): RecentProjectsResponse.OpenProjectError? {
    val projectsModel = projectManager.state.value

    val project = projectsModel[ProjectId(projectId)]
    if (project == null) {
      val errorMessage = "Can't open the project (ID=$projectId): project is not found"
      Logger.warn { errorMessage }
      return RecentProjectsResponse.OpenProjectError(
        projectId,
        i18n.tr("Failed to open requested project. The project has been deleted or moved."),
        errorMessage,
      )
    }

    // Uses the first RemoteToolLaunchMethod in the model's sorted order, the same choice toModel
    // makes when building the list.
    val launchMethod = projectsModel
      .sortedLaunchMethods(ProjectId(projectId))
      .firstOrNull {
        it is RemoteToolLaunchMethod
      }

    if (launchMethod == null) {
      val errorMessage = "Can't open the project (Name='${project.name}' ID=$projectId): launch method is not found"
      Logger.warn { errorMessage }
      return RecentProjectsResponse.OpenProjectError(
        projectId,
        i18n.tr("Failed to open project \"{{name}}\". The tool associated with this project is no longer available.", "name" to project.name),
        errorMessage,
      )
    }

    // Both catch branches attach the view-environment and collect-logs actions, so the IDE can
    // offer them on a failed launch.
    try {
      Logger.info { "Opening the $projectId using $launchMethod" }
      projectManager.launch(project, launchMethod)
    } catch (e: EnvironmentError) {
      Logger.error(e, "Failed to launch project $projectId. ${e.localized.localize(i18n)}")
      // Example: a localized message "Agent unreachable" with detail "Timeout" gives the reason
      // "Agent unreachable. Timeout"; without detail only the first part is used.
      val reason = buildString {
        append(e.localized.localize(i18n))
        e.detailed?.let {
          append(". ")
          append(it.localize(i18n))
        }
      }
      return RecentProjectsResponse.OpenProjectError(
        projectId,
        i18n.tr("Failed to launch remote project \"{{name}}\"\n {{reason}}", "name" to project.name, "reason" to reason),
        "Failed to launch project: ${e.message}",
        listOf(
          RecentProjectActionsRunner.ViewEnvironmentAction.toResponseAction(i18n),
          RecentProjectActionsRunner.CollectLogsAction.toResponseAction(i18n),
        ),
      )
    } catch (e: Exception) {
      Logger.error(e, "Failed to launch project $projectId")
      return RecentProjectsResponse.OpenProjectError(
        projectId,
        i18n.tr("Failed to launch remote project \"{{name}}\". See the logs for details.", "name" to project.name),
        "Failed to launch project: ${e.message}",
        listOf(
          RecentProjectActionsRunner.ViewEnvironmentAction.toResponseAction(i18n),
          RecentProjectActionsRunner.CollectLogsAction.toResponseAction(i18n),
        ),
      )
    }

    // A null result is what connectedOpenProject turns into OpenProjectSucceeded.
    return null
  }

  /**
   * The settings change reaches recentProjects through its combine with settingsManager.settings,
   * so the next list sent omits this project until it is modified again.
   */
  private fun hideProject(projectId: String) {
    Logger.info("Client requested hiding of $projectId from recents")
    settingsManager.updateSettings {
      it.markProjectHidden(projectId, true, ProjectSettings.HiddenFrom.Recents)
    }
  }

  /**
   * Builds one flow per visible remote project and combines them into a single list flow. The
   * environment index is read once from the providers' current values, so it is rebuilt only when
   * the project model or settings change.
   */
  private fun collectRecentProjects(
    projectModel: ProjectManager.Model,
    hidden: Map<String, Instant>,
  ): Flow<List<RecentProjectWithAppType>> {
    // A provider whose environments value is null counts as having none; if two environments share
    // an id, associateBy keeps the last one.
    val environments: Map<String, Environment> = devEnvironmentManager.providers
      .value
      .flatMap { provider ->
        (provider.environments.value ?: emptyList()).map { Environment(it.id.toProjectEnvironmentId(), it, provider) }
      }
      .associateBy { it.environmentId }

    // Example: a project hidden at time 100 and modified at 150 is shown again, one modified at 90
    // stays hidden, and a project with no hidden entry is always shown.
    val recentProjects = projectModel
      .projects
      .filterIsInstance<RemoteProject>()
      // a hidden project shows up again once it was modified after being hidden
      .filter { project ->
        hidden[project.id.value]?.let { hiddenDate -> hiddenDate < project.lastModified } ?: true
      }
      .mapNotNull { remoteProject -> remoteProject.toModel(projectModel, environments) }

    // combine emits only after every input flow has emitted, so the empty case is served by flowOf
    // to still deliver an empty list to collectors.
    return if (recentProjects.isEmpty()) flowOf(emptyList()) else combine(recentProjects) { it.toList() }
  }

  /**
   * Returns null, dropping the project from the list, when no tool id can be taken from its launch
   * method. Otherwise the flow emits a fresh entry each time the environment's per-project
   * statuses or agent state change; the values themselves are ignored because toResponse reads the
   * current ones.
   */
  private fun RemoteProject.toModel(
    projectModel: ProjectManager.Model,
    environments: Map<String, Environment>,
  ): Flow<RecentProjectWithAppType>? {
    val launchMethod = projectModel
      .sortedLaunchMethods(id)
      .firstOrNull {
        it is RemoteToolLaunchMethod
      }

    // Only a RemoteToolLaunchMethod supplies a channel id.
    val (channelId, toolId) = when (launchMethod) {
      is RemoteToolLaunchMethod -> launchMethod.channelId to launchMethod.toolId
      is RemoteAvailableToolLaunchMethod -> null to launchMethod.toolId
      else -> null to null
    }

    if (toolId == null) {
      return null
    }

    // A project whose environment is not in the index gets constant flows below, so it emits once
    // with no environment data.
    val environmentData = environments[environmentId]

    return combine(
      environmentData
        ?.environment
        ?.toolProcessManager
        ?.statusPerProject ?: flowOf(emptyMap()),
      environmentData
        ?.environment
        ?.agentState ?: flowOf(null),
    ) { _, _ ->
      RecentProjectWithAppType(
        environmentData,
        this,
        channelId?.value,
        this@RecentProjectsHandler,
        launchMethod,
        toolId,
      )
    }
  }

  /**
   * Registers the launch, then sends OpenProjectInProgress followed by either OpenProjectSucceeded
   * or the OpenProjectError from openProjectImpl. The launch itself runs in the handler's
   * coroutineScope, while the notifications run in clientScope.
   */
  private fun connectedOpenProject(
    clientOpeningProjects: ConcurrentHashMap<ProjectId, Deferred<RecentProjectsResponse.OpenProjectError?>>,
    clientScope: CoroutineScope,
    client: TypedWebsocketClient<RecentProjectsRequest, RecentProjectsResponse>,
    projectId: String,
  ) {
    // Quick check only; putIfAbsent below is the step that decides which request owns the entry.
    if (clientOpeningProjects.containsKey(ProjectId(projectId))) {
      Logger.info { "Project $projectId is already launching" }
      return
    }

    Logger.info("Client requested opening of $projectId")

    val openProjectDeferred = coroutineScope.async {
      openProjectImpl(projectId)
    }

    // If another request registered first, this newly started task is cancelled and the existing
    // one is kept.
    val oldProcess = clientOpeningProjects.putIfAbsent(ProjectId(projectId), openProjectDeferred)
    if (oldProcess != null) {
      Logger.info { "Project $projectId is already launching, aborting the second task" }
      openProjectDeferred.cancel()
      return
    }

    // The finally block removes the map entry when this coroutine ends, whether it finished,
    // failed or was cancelled, so the project can be launched again.
    clientScope.launch {
      try {
        Logger.info { "Sending project launching notification for remote project $projectId" }
        client.send(RecentProjectsResponse.OpenProjectInProgress(projectId))

        // After a cancel request, await throws, so neither a success nor an error message is sent.
        val error = openProjectDeferred.await()

        if (error == null) {
          Logger.info { "Sending project launched notification for remote project $projectId" }
          client.send(RecentProjectsResponse.OpenProjectSucceeded(projectId))
        } else {
          Logger.info { "Sending project launching failed notification for remote project $projectId" }
          client.send(error)
        }
      } finally {
        // drop the entry only if it still belongs to this launch
        clientOpeningProjects.compute(ProjectId(projectId)) { _, current ->
          current.takeIf { it !== openProjectDeferred }
        }
      }
    }
  }

  /**
   * Removes the entry before cancelling, so a new launch of the same project can be registered
   * right away; an unknown id is only logged.
   */
  private fun connectedCancelProjectOpening(
    clientOpeningProjects: ConcurrentHashMap<ProjectId, Deferred<RecentProjectsResponse.OpenProjectError?>>,
    projectId: String,
  ) {
    val oldTask = clientOpeningProjects.remove(ProjectId(projectId))
    if (oldTask == null) {
      Logger.info { "Ignoring request to cancel $projectId launching - no ongoing task" }
    } else {
      Logger.info { "Cancelling the $projectId launching" }
      oldTask.cancel()
    }
  }

}

/**
 * A missing status counts as not opened; PREPARING, WORKING and READY count as opened.
 */
private fun ProjectStatus?.isOpened():Boolean{
    return when (this) {
        null -> false
        ProjectStatus.UNKNOWN, ProjectStatus.CLOSED, ProjectStatus.ERROR -> false
        ProjectStatus.PREPARING, ProjectStatus.WORKING, ProjectStatus.READY -> true
    }
}
/**
 * Dark and light variants are resolved separately; a variant that is missing or yields no image
 * data becomes null in the ProjectIcon.
 */
private fun IconSet.toModel():ProjectIcon{
    val dark = dark?.resolve()?.toModel()
    val light= light?.resolve()?.toModel()
    return ProjectIcon(dark, light)
}

/**
 * Returns null when no image data can be read.
 */
fun ImageResource.toModel():Image?{
    return readImageData(false)?.toModel()
}

/**
 * Maps the platform image type to the wire image type and passes the bytes through.
 */
fun ImageData.toModel():Image{
    return Image(when(this.type){
        ImageType.SVG -> com.intellij.station.comms.common.utils.ImageType.SVG
        ImageType.PNG -> com.intellij.station.comms.common.utils.ImageType.PNG
    }, this.bytes)
}

/**
 * Creates a [HostStatus] from an [AgentState] and an optional [LaunchMethod].
 *
 * Agent states that are not a [StandardAgentState] are treated as [StandardAgentState.Disconnected].
 */
private fun createHostStatus(agentState: AgentState, launchMethod: LaunchMethod?): HostStatus {
    if (launchMethod == null) {
        // No way to open the project: report it as unavailable with the reason as state.
        return HostStatus(available = false, state = "No tool available", description = null)
    }

    // Example: Connecting gives available true, no state and the description "connecting...";
    // available is false only in the branch above, where no launch method exists.
    return when ((agentState as? StandardAgentState) ?: StandardAgentState.Disconnected) {
        StandardAgentState.NoAgent,
        StandardAgentState.Disconnected -> HostStatus(available = true, state = "disconnected", description = null)

        StandardAgentState.Connecting -> HostStatus(available = true, state = null, description = "connecting...")

        StandardAgentState.Connected -> HostStatus(available = true, state = null, description = null)

        StandardAgentState.Error -> HostStatus(available = true, state = "connection refused", description = null)
    }
}

/**
 * Returns the [ToolId]s of the tools from this facade that match the given [productCode],
 * querying tools info of at least [availableToolsVersion].
 *
 * Returns an empty list if the query yields no result.
 */
private suspend fun AvailableToolsFacade.getToolIdsForProduct(productCode: String, availableToolsVersion: Long): List<ToolId> {
    // Asking for at least the emitted version means the filter does not work from tools info older
    // than the change that triggered it.
    val availableTools =
        tools.queryToolsInfoOrNull(predicate = ToolPredicate.ByProductCode(productCode), version = AvailableToolsVersion.Min(availableToolsVersion))
    return availableTools?.map { it.toolId } ?: emptyList<ToolId>()
}

/** An environment of a recent project, with its provider. */
internal class Environment(
  val environmentId: String,
  val environment: DevEnvironment,
  val provider: DevEnvironmentProvider,
)

/** A recent remote project with what the IDE shows of it: its environment's state and whether it is open. */
internal class RecentProjectWithAppType(
  private val environmentData: Environment?,
  private val project: RemoteProject,
  private val channelId: String?,
  private val handler: RecentProjectsHandler,
  private val launchMethod: LaunchMethod?,
  val toolId: ToolId,
) {
  /**
   * Reads current values when called, not the values that triggered the emission, and a project
   * without an environment is reported as Disconnected. The opened flag comes from the last
   * replayed status map when statusPerProject is a SharedFlow, and is false otherwise or when
   * nothing has been replayed.
   */
  fun toResponse(): RecentProjectsResponse.RecentProject {
    val environment = environmentData?.environment
    return RecentProjectsResponse.RecentProject(
      projectId = project.id.value,
      name = project.name,
      location = project.location,
      environmentId = environment?.id?.environmentId,
      environmentName = environment?.name?.value,
      hostStatus = createHostStatus(environment?.agentState?.value ?: StandardAgentState.Disconnected, launchMethod),
      icon = project.iconSet.toModel(),
      opened = (environment?.toolProcessManager?.statusPerProject as? SharedFlow<Map<ProjectId, ProjectStatus>>)?.replayCache?.lastOrNull()?.get(project.id).isOpened(),
    )
  }
}
