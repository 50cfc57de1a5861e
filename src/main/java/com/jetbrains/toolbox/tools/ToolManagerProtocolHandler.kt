/*
 * Routes incoming protocol URIs to installed tools. canHandle accepts a URI whose host names a
 * known channel with a ".tool" suffix, or any URI that matches an available tool; the host "fleet"
 * is always refused. handle rate-limits each call, then dispatches on the first path segment:
 * "diogen", "checkout" and "navigate" go to project handling, "download" goes to download
 * validation, and anything else launches the tool resolved from the host. Project handling prefers
 * a running IDE connection, falls back to a command-line launch, and logs a usage counter
 * recording the outcome.
 */
package com.jetbrains.toolbox.tools

import com.intellij.station.comms.common.services.IdeProtocolHandlerRequest
import com.intellij.station.comms.common.services.IdeProtocolHandlerService
import com.intellij.station.comms.common.services.RequestFocusMetaInfo
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.common.RateLimiter
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.LinkedProject
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.VcsRepository
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull

import java.net.URI

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class ToolManagerProtocolHandler(
  private val processLauncher: ProcessLauncher,
  tools: StateFlow<Map<ChannelId, ChannelState>>,
  private val availableTools: AvailableToolsFacade,
  private val projectManager: ProjectManager,
  private val rateLimiter: RateLimiter,
  private val fusLogger: FeatureUsageLogger,
  private val toolProcessManager: ToolProcessManager,
  private val stationClientProvider: StationServicesClientProvider
) : ProtocolHandler {
  /**
   * The channel map is read through .value at each lookup, so every decision uses the snapshot
   * current at that moment rather than one captured at construction.
   */
  private val tools: StateFlow<Map<ChannelId, ChannelState>> = tools

  /**
   * A URI host must carry this suffix to be treated as a channel ID; for example, host "abc.tool"
   * yields channel "abc".
   */
  private val toolSuffix = ".tool"

  /**
   * The "fleet" host is refused before any lookup. A host naming an existing channel answers true
   * without querying the available tools; only otherwise is the full URI matched against them.
   */
  override suspend fun canHandle(uri: URI): Boolean {
    if (uri.host == "fleet") {
      return false
    }

    val channelId = uri.host.asChannelId()
    if (channelId != null) {
      return true
    }

    val tools = availableTools.tools

    val match = tools.queryToolInfoOrNull(ToolPredicate.ByUri(uri))
    return match != null
  }

  /**
   * Returns null both when the suffix is missing and when the stripped ID is not a key of the
   * current channel map, so callers cannot tell these two cases apart.
   */
  private fun String.asChannelId(): ChannelId? {
    val id = if (endsWith(toolSuffix)) {
      ChannelId(removeSuffix(toolSuffix))
    } else {
      return null
    }

    if (id !in tools.value) {
      return null
    }

    return id
  }

  override suspend fun handle(uri: URI) {
    // Rate limiting happens before anything else, so a rejected call produces no usage log.
    if (!rateLimiter.ensureRateLimit()) {
      Logger.debug("Suspiciously frequent call of JB protocol usage. Ignoring $uri")
      return
    }

    // A path such as "/checkout/x" splits into ["", "checkout", "x"], so index 1 is the first
    // segment. An empty path gives [""], so the command is null.
    val command = uri.path.split("/").getOrNull(1)

    when (command) {
      "diogen", "checkout", "navigate" -> {
        handleProject(uri, command)
        return
      }

      "download" -> {
        handleMatterhorn(uri)
        return
      }

      // A null command, like any command not listed above, falls through to the default launch
      // below.
      null -> {}
    }

    // Default handling passes the whole URI as the single launch argument to the tool found from
    // the host.
    getToolByURL(uri)?.let { tool ->
      handleDefault(tool, uri.toString())
    } ?: Logger.warn("Couldn't find a tool to handle '$uri', and no special handling is available")
  }

  /**
   * Builds the candidate projects from two sources: file-system projects linked as VCS roots to
   * repositories whose clone URL equals "checkout.repo", and file-system projects whose name
   * equals "project". The two lists are concatenated without deduplication, so a project matching
   * both appears twice.
   */
  private fun filterProjects(query: Map<String, String>): List<FileSystemProject> {
    val remoteUrl = query["checkout.repo"]
    val projectName = query["project"]

    val projects = projectManager.state.value

    // To support existing repos
    val vcsRepos = projects.projects
      .filterIsInstance<VcsRepository>()
      .filter { it.cloneUrl.toString() == remoteUrl }
    // For each matching repository, looks up its linked projects, keeps the VCS-root links and
    // resolves each one through the project state. A repository with no links contributes nothing.
    val vcsProjects = vcsRepos.flatMap { vcsRepo ->
      projects.linkedProjects[vcsRepo.id]
        ?.filterIsInstance<LinkedProject.IsVcsRoot>()
        ?.map { projects[it.projectId] }
        .orEmpty()
    }
      // Only file system projects are matched
      .filterIsInstance<FileSystemProject>()

    // To support project name matching
    val knownProjects = projects.projects
      .filterIsInstance<FileSystemProject>()
      .filter { it.name == projectName }

    return vcsProjects + knownProjects
  }

  /**
   * At most one side of the pair is set. It holds a connection if some running process has a
   * matched project open and supports IdeProtocolHandlerService; otherwise it holds the first
   * matched project for a command-line open; both are null when nothing matched.
   */
  private suspend fun findProcessOrProject(query: Map<String, String>): Pair<FileSystemProject?, IdeConnection?> {
    val toolProcesses = toolProcessManager.processes.value
    val projects = filterProjects(query)
    val projectIds = projects.map { it.id }.toSet()
    val processes = toolProcesses.filter { proc ->
      // Processes that have one of the matched projects open and can handle protocol requests
      when (val state = proc.state.value) {
        is ToolProcessState.MaybeHasConnection -> {
          // Only HasProjects states can match, so every other MaybeHasConnection state is
          // excluded, and a null connection counts as unsupported.
          when (state) {
            is ToolProcessState.HasProjects -> state.projects.any { it in projectIds }
            else -> false
          }
            // If it has a connection, make sure it supports IDE handling
            && (state.connection?.supports(IdeProtocolHandlerService) ?: false)
        }

        else -> false
      }
    }

    // Couldn't find a process connected to these projects, but the project is already open.
    //
    // Pick one of the projects, and send a command line request
    if (processes.isEmpty()) {
      return if (projectIds.isEmpty()) {
        Pair(null, null)
      } else {
        // Whenever projectIds is non-empty, projects is non-empty too, so index 0 exists.
        Pair(projects[0], null)
      }
    }

    // The state is read again here, so it may differ from the one the filter saw; if it has
    // changed kind, the cast yields a null connection.
    val conn = (processes[0].state.value as? ToolProcessState.MaybeHasConnection)?.connection
    return Pair(null, conn)
  }

  /**
   * Tries to open a project via connection to a running tool.
   *
   * @return true if the connection reported success
   */
  private suspend fun openViaIdeConnection(
    uri: URI,
    query: Map<String, String>,
    connection: IdeConnection,
    command: String,
    exactTool: Pair<ChannelId, ToolInstance>?
  ): Boolean {
    // The process is found by the connection's PID only to learn its channel and its open
    // projects; if no process is found, state stays null.
    val process = toolProcessManager.findByPid(Pid(connection.pid))
    val state = process?.state?.value

    // A mismatch with the channel named in the URI is only logged; the running tool is used
    // regardless.
    if (exactTool != null && state is ToolProcessState.MaybeHasChannelId) {
      if (state.channelId != exactTool.first) {
        Logger.info(
          "Requested channel ID ${exactTool.first} doesn't match the channel ID of running tool ${state.channelId ?: "null"}, will use the running tool"
        )
      }
    }

    val client = stationClientProvider.clientFor(connection)

    // Runs the project filter again to find which matched project this process has open, taking
    // the first one.
    val projectIds = filterProjects(query).map { it.id }.toSet()
    val projectInProcess = state.let { it as? ToolProcessState.HasProjects }
      ?.projects
      ?.firstOrNull { projectIds.contains(it) }

    // A checkout of a project already open in the IDE becomes a focus request when the connection
    // supports it. Every other case forwards the full URI and treats exit code 0 as success.
    val success = if (command == "checkout"
      && client.ideConnection.supports(RequestFocusMetaInfo)
      && projectInProcess != null
    ) {
      client.request(RequestFocusMetaInfo, RequestFocusMetaInfo.FocusRequest(true, projectInProcess.value)).success
    } else {
      val response = client.request(IdeProtocolHandlerService, IdeProtocolHandlerRequest(uri.toString()))
      val success = response.exitCode == 0
      response.message?.let { message ->
        Logger.info("URL open for $uri: IDE says $message")
      }
      success
    }

    return success
  }

  /**
   * Tries to open a project via command line.
   *
   * @return true if the launch succeeded (but not whether the project re-open succeeded)
   */
  private fun openViaCommandLine(
    toolToUseBasedOnProject: Pair<ChannelId, ToolInstance>?,
    command: String,
    project: FileSystemProject,
    uri: URI
  ): Boolean {
    // For checkout, the tool receives the existing project's path; other commands pass the URI
    // through unchanged.
    if (toolToUseBasedOnProject != null) {
      return if (command == "checkout") {
        handleDefault(toolToUseBasedOnProject.second, project.path.toString())
      } else {
        handleDefault(toolToUseBasedOnProject.second, uri.toString())
      }
    }
    Logger.info("No tool found to open $uri (existing project open)")
    return false
  }

  /**
   * Takes the first emission of the channel's process flow. When there are several processes, only
   * the first is used, and a connection lacking IdeProtocolHandlerService support becomes null.
   */
  private suspend fun tryFindIdeConnection(channelId: ChannelId): IdeConnection? {
    val processes = toolProcessManager.getProcessesForChannel(channelId).first()
    if (processes.size > 1) {
      Logger.info("Found more than one process for channel $channelId, will use the first one")
    }

    return processes.firstOrNull()
      ?.state
      ?.value
      ?.let { it as? ToolProcessState.MaybeHasConnection }
      ?.connection
      ?.takeIf { it.supports(IdeProtocolHandlerService) }
  }

  /**
   * Uses the project's top-sorted launch method when it opens the project with an installed tool.
   * In any other case (no project, no method, or another kind of method) it falls back to the
   * first installed tool whose ID matches the URI host. The result is null if the chosen channel
   * yields no tool instance.
   */
  private suspend fun getToolToUse(
    uri: URI,
    projectId: ProjectId?,
  ): Pair<ChannelId, ToolInstance>? {
    val launchMethod = projectId?.let { projectManager.state.value.sortedLaunchMethods(projectId).firstOrNull() }

    if (launchMethod !is InstalledToolOpenProject) {
      Logger.info("URL open for $uri: launch method not available ($launchMethod)")
      val appTypes = this.getToolIdsByURI(uri)
      return getFirstInstalledMatchingTool(appTypes)
    }

    val channelId = launchMethod.channelId
    return tools.value[channelId]?.toToolInstanceOrNull()?.let { channelId to it }
  }

  /**
   * The order of attempts is: a connection from a process with the project open, then a connection
   * to a process of the chosen tool, then a command-line open of a known project, and for a
   * checkout a fresh launch with the URI. The action stays null when diogen or navigate finds no
   * project or process.
   */
  private suspend fun handleProject(uri: URI, command: String) {
    var action: String? = null
    var protocol: String? = null
    var success = false

    try {
      val query = uri.parseQuery()
      protocol = getProtocol(query["checkout.repo"].orEmpty())

      val (project, linkedConnection) = findProcessOrProject(query)

      var connection = linkedConnection

      val exactTool = getExactToolByURL(uri)
      val toolToUseBasedOnProject = exactTool ?: getToolToUse(uri, project?.id)

      if (connection == null && toolToUseBasedOnProject != null) {
        connection = tryFindIdeConnection(toolToUseBasedOnProject.first)
      }

      if (connection == null) {
        if (project != null) {
          action = "open"
          success = openViaCommandLine(toolToUseBasedOnProject, command, project, uri)
        } else {
          // Neither a running process nor a known project matches the request
          Logger.info("No project or process found for $uri")

          if (command == "checkout") {
            action = "checkout"
            if (toolToUseBasedOnProject != null) {
              val (_, tool) = toolToUseBasedOnProject
              success = handleDefault(tool, uri.toString())
            } else {
              Logger.info("No tool found to check out a project for '$uri'")
            }
          }
        }
      } else {
        action = "open"
        success = openViaIdeConnection(uri, query, connection, command, exactTool)
      }
    } catch (t: Exception) {
      // Exceptions are caught, so the usage event below is still logged, with success false and
      // with action and protocol set only as far as the code got.
      Logger.warn(t, "Couldn't handle URI '$uri")
    }

    // Navigate events record only the host and the outcome; the other commands also record
    // protocol and action.
    if (command == "navigate") {
      fusLogger.logVararg(Fus.Counters.Extension.navigate) {
        host = uri.host
        this.successful = success
      }
    } else {
      fusLogger.logVararg(Fus.Counters.Extension.project) {
        host = uri.host
        this.protocol = protocol
        this.action = action
        successful = success
      }
    }
  }

  private suspend fun handleMatterhorn(uri: URI) {
    val tool = getToolByURL(uri)
    var protocol: String? = null
    var success = false

    try {
      val query = uri.parseQuery()
      val downloadUrl = query["url"]
      protocol = getProtocol(downloadUrl.orEmpty())
      // The && chain short-circuits: the URL is checked only when a tool exists, and the launch
      // happens only when the URL passes, with "matterhornProjectOpener" and the URI as its
      // arguments.
      success = tool != null && isDownloadUrlValid(downloadUrl) && handleDefault(tool, "matterhornProjectOpener", uri.toString())
    } catch (t: Exception) {
      Logger.warn(t, "Couldn't handle '$uri'")
    }
  }

  /**
   * Launch failures are logged and turned into false, so callers can use the result directly as
   * their success flag.
   */
  private fun handleDefault(tool: ToolInstance, vararg parameter: String): Boolean {
    try {
      processLauncher.launch(ToolParameters.of(tool), ProcessParameters(parameter.toList(), false, true))
      return true
    } catch (e: Exception) {
      Logger.warn(e, "Tool ${tool.channel.displayNameWithVersion(tool.tool as EphemeralTool)} failed to start with parameters [${parameter.joinToString {"'$it'"}}]")
      return false
    }
  }

  /**
   * Accepts only a URL that parses and whose host is one of two fixed hosts. A missing parameter,
   * a parse failure or any other host is logged and returns false.
   */
  private fun isDownloadUrlValid(downloadUrl: String?): Boolean {
    if (downloadUrl == null) {
      Logger.warn("Missing query parameter 'url'")
      return false
    }

    val asUri = downloadUrl.toUriOrNull()

    if (asUri == null) {
      Logger.warn("Couldn't parse download URL $downloadUrl")
      return false
    }

    // Allow downloads only from the known hosts
    if (asUri.host != "primary.downloads.example" && asUri.host != "staging.downloads.example") {
      Logger.warn("Invalid download URL host '${asUri.host}'")
      return false
    }
    return true
  }

  /**
   * An exact match needs the host to name a channel present in the map and that channel to yield a
   * tool instance; a failure at any step returns null.
   */
  private fun getExactToolByURL(uri: URI): Pair<ChannelId, ToolInstance>? {
    val exactChannelId = uri.host.asChannelId() ?: return null
    val toolState = tools.value[exactChannelId] ?: return null
    val exactTool = toolState.toToolInstanceOrNull() ?: return null
    return exactChannelId to exactTool
  }

  private suspend fun getToolIdsByURI(uri: URI): Set<ToolId> {
    // Only the first host label is used; for example, "abc.example" looks up host "abc".
    val host = uri.host.split(".")[0]
    return toolIdByHost(host)
  }

  /**
   * Walks the channel map in its own iteration order and returns the first channel whose tool ID
   * is in the set and which converts to a tool instance. An empty set gives null.
   */
  private fun getFirstInstalledMatchingTool(toolIds: Set<ToolId>): Pair<ChannelId, ToolInstance>? {
    return tools.value
      .asSequence()
      .filter { it.value.tool.toolId in toolIds }
      .mapNotNull { (channelId, toolState) -> toolState.toToolInstanceOrNull()?.let { tool -> channelId to tool } }
      .firstOrNull()
  }

  /**
   * An exact channel match wins; otherwise the host's tool IDs are matched against the installed
   * channels. Any exception is logged and yields null.
   */
  private suspend fun getToolByURL(uri: URI): ToolInstance? {
    return try {
      val exactTool = getExactToolByURL(uri)

      if (exactTool != null) {
        return exactTool.second
      }

      val toolIds = getToolIdsByURI(uri)

      getFirstInstalledMatchingTool(toolIds)?.second
    } catch (exception: Exception) {
      Logger.warn(exception)
      null
    }
  }

  /**
   * A null query result becomes an empty set, which makes getFirstInstalledMatchingTool return
   * null.
   */
  private suspend fun toolIdByHost(host: String): Set<ToolId> {
    return availableTools.tools.queryToolsInfoOrNull(ToolPredicate.ByHost(host))?.map { it.toolId }?.toSet()
      ?: emptySet()
  }

  /**
   * Classifies a remote URL by its prefix for the usage log; for example, "git@host:repo.git"
   * gives "ssh", and an empty or unknown string gives null.
   */
  private fun getProtocol(remoteUrl: String) = when {
    remoteUrl.startsWith("git@") -> "ssh"
    remoteUrl.startsWith("ssh://") -> "ssh"
    remoteUrl.startsWith("https://") -> "https"
    remoteUrl.startsWith("http://") -> "http"
    else -> null
  }
}
