/*
 * Turns IDE connection requests into tool launches inside a development environment.
 * registerIdeConnectionRequest drops a request equal to one still in flight, then runs
 * startRemoteDevSession in the supplied scope. startRemoteDevSession looks up the environment and
 * takes one of two paths. If a custom provider is registered, it launches a remote project through
 * a URI launch method. Otherwise it retries the environment's tool launcher with doubling delays,
 * and computeSuitableTool picks the channel and tool from the tool hint and the project path hint.
 * Exceptions are checked against coroutine cancellation before they are logged.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.gateway.CustomLaunchService
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.ToolLaunchTarget
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.UriLaunchMethod
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Handles IDE connection requests by managing development environments and launching tools.
 */
class IdeConnectionRequestHandler(
    private val hintParser: ToolHintParser,
    private val devEnvironmentManager: DevEnvironmentManager,
    private val projectManagerForEnvironment: (DevEnvironmentId) -> ProjectManager,
    private val customLaunchService: CustomLaunchService,
    private val coroutineScope: CoroutineScope
) {

    /**
     * In-flight requests, keyed by IdeConnectionRequest equality; the Unit values make the map act
     * as a concurrent set.
     */
    private val registeredRequests = ConcurrentHashMap<IdeConnectionRequest, Unit>()

    fun registerIdeConnectionRequest(ideConnectionRequest: IdeConnectionRequest) {
        coroutineScope.launch {
            // putIfAbsent returns null only to the first caller, so the check and the insert are
            // one atomic step; an equal request arriving while the first is running sees non-null
            // and stops here.
            val res = registeredRequests.putIfAbsent(ideConnectionRequest, Unit)
            if (res != null) {
                Logger.info("Skipping the IDE connection request $ideConnectionRequest because it's already registered")
                return@launch
            }
            try {
                Logger.info("Registered a request to connect to the IDE. env_id: ${ideConnectionRequest.environmentId}, ")
                startRemoteDevSession(ideConnectionRequest.environmentId, ideConnectionRequest)
            } finally {
                // Removing the key in finally frees it after success, failure or cancellation, so
                // an equal request can be registered again later.
                registeredRequests.remove(ideConnectionRequest)
            }
        }
    }

    /**
     * Returns quietly when the environment is not found; any exception from the lookup or from
     * either launcher is logged and rethrown.
     */
    suspend fun startRemoteDevSession(environmentId: DevEnvironmentId, ideConnectionRequest: IdeConnectionRequest) {
        try {
            val environment = with(DevEnvironmentManagerExtensions) {
                devEnvironmentManager.findEnvironment(environmentId)
            }
            if (environment == null) {
                Logger.warn("Environment ${ideConnectionRequest.environmentId} not found")
                return
            }

            val projectEnvironmentId = ideConnectionRequest.environmentId.toProjectEnvironmentId()

            // A provider registered for this project environment id takes precedence over the
            // standard tool launcher.
            val customLauncher = customLaunchService.getProvider(projectEnvironmentId)
            if (customLauncher != null) {
                handleCustomLauncher(ideConnectionRequest, customLauncher, projectEnvironmentId)
            } else {
                handleStandardLauncher(ideConnectionRequest, environment)
            }
        } catch (e: Exception) {
            // If the coroutine was cancelled, ensureActive throws the cancellation instead, so a
            // cancelled session is not logged as a failure.
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Failed to handle IDE connection request $ideConnectionRequest")
            throw e
        }
    }

    /**
     * Handles launching using a custom launcher provider.
     */
    private suspend fun handleCustomLauncher(
        ideConnectionRequest: IdeConnectionRequest,
        customLauncher: CustomLaunchService.Provider,
        projectEnvironmentId: String
    ) {
        val launchMethod = UriLaunchMethod(
            LaunchMethodId("uri"),
            projectEnvironmentId,
            customLauncher.name,
            customLauncher.icon
        )

        val projectManager = projectManagerForEnvironment(ideConnectionRequest.environmentId)
        // Uses only the first emitted project state and does not wait for later updates.
        val model = projectManager.state.first()

        // Prefers a remote project that lists the path hint among its paths; with no such match,
        // the first remote project in the list is used.
        val matchingProject = model.projects
            .asSequence()
            .filterIsInstance<RemoteProject>()
            .find { project ->
                project.paths.any { path -> path == ideConnectionRequest.projectPathHint }
            } ?: model.projects
            .filterIsInstance<RemoteProject>()
            .firstOrNull()

        // Happens only when the model holds no RemoteProject at all.
        if (matchingProject == null) {
            Logger.info { "No project found for a tool ${customLauncher.name}" }
            return
        }

        Logger.info { "Auto-launching tool ${matchingProject.id} for environment ${matchingProject.name}" }
        try {
            projectManager.launch(matchingProject, launchMethod)
        } catch (e: Exception) {
            Logger.warn(e, "Auto-launching ${customLauncher.name} for environment ${matchingProject.name} failed")
        }
    }

    /**
     * Retries launching a standard tool with exponential backoff.
     */
    private suspend fun handleStandardLauncher(
        ideConnectionRequest: IdeConnectionRequest,
        environment: DevEnvironment
    ) {
        // With 4 attempts and a 2 s start, the waits after attempts 0 to 3 are 2, 4, 8 and 16 s.
        // The wait runs after every unsuccessful attempt, including the last, before the method
        // returns.
        val attempts = 4
        val initialDelay = 2.seconds

        repeat(attempts) { attempt ->
            try {
                // The selector throws when no target can be computed, which turns into a logged,
                // retried attempt rather than a launch with no target.
                val result = environment.toolLaunchManager.launchTool(
                    ideConnectionRequest.projectPathHint,
                    emptyList()
                ) { rawInterfaces ->
                    computeSuitableTool(rawInterfaces, ideConnectionRequest)
                        ?: throw IllegalStateException("No suitable tool found")
                }

                // Only a non-null result ends the loop; a null result falls through to the backoff
                // and the next attempt.
                if (result != null) {
                    return // Successfully launched
                }
            } catch (e: Exception) {
                currentCoroutineContext().ensureActive()
                Logger.warn(
                    e,
                    "Failed to launch tool for environment ${environment.name.value}. " +
                            "Attempt ${attempt + 1} of $attempts"
                )
            }
            // Exponential backoff after each attempt
            delay(initialDelay * (2.0).pow(attempt.toDouble()))
        }
    }

    /**
     * Returns a channel id paired with a tool id, or null when no installed tool matches the
     * parsed hint or its channel id is unknown.
     */
    private suspend fun computeSuitableTool(
        rawInterfaces: RawInterfaces,
        ideConnectionRequest: IdeConnectionRequest
    ): ToolLaunchTarget? {
        val rules = hintParser.parse(ideConnectionRequest.toolHint.value)
        val installedTools = rawInterfaces.remoteIdeaToolBuildQuery.findInstalledTools(rules)
        if (installedTools.isEmpty()) {
            Logger.warn(logPrefix(ideConnectionRequest) + "tool not found")
            return null
        }
        // The inner scope is passed to getToolStateManager, and this function returns only after
        // that scope's children have finished.
        return coroutineScope {
            val toolStateManager = rawInterfaces.getToolStateManager(this)
            val channelId = when {
                // installedTools is non-empty here, so this branch means a path hint is present
                // and at least two tools are installed, for example two builds matching the hint.
                ideConnectionRequest.projectPathHint != null && installedTools.size != 1 -> {
                    // Maps each channel id to its tool id and drops tools whose installed-tool
                    // state has no channel; if two tools share a channel, toMap keeps the later
                    // one.
                    val channelIdsToToolIds = installedTools.mapNotNull { tool ->
                        toolStateManager.getInstalledTool(tool.toolId, tool.productVersion, tool.buildNumber).value?.first?.let { it to tool.toolId }
                    }.toMap()

                    val projectManager = projectManagerForEnvironment(ideConnectionRequest.environmentId)
                    // mapNotNull skips states with no match, and first() suspends until some state
                    // yields one, so this waits for a matching project launch to appear.
                    projectManager.state.mapNotNull { projectsState ->
                        val matchingRemoteLaunches = projectsState.projects
                            .filterIsInstance<RemoteProject>()
                            .flatMap { project ->
                                projectsState.sortedLaunchMethods(project.id).map { project to it }
                            }
                            .filter { (project, _) ->
                                project.paths.any { it == ideConnectionRequest.projectPathHint }
                            }
                            .distinctBy { it.second to it.first.paths.firstOrNull() }
                            .map { it.second }
                        // Takes the first remote tool launch method, in sorted order, whose
                        // channel belongs to one of the installed tools.
                        val id = matchingRemoteLaunches.filterIsInstance<RemoteToolLaunchMethod>()
                            .firstOrNull {
                                channelIdsToToolIds.containsKey(
                                    it.channelId
                                )
                            }?.channelId
                        if (id == null) {
                            Logger.info("No projects match hint: ${ideConnectionRequest.projectPathHint}. Waiting...")
                        }
                        id
                    }.first().let {
                        // getValue finds the key because an id is chosen only if
                        // channelIdsToToolIds contains it.
                        ToolLaunchTarget(it, channelIdsToToolIds.getValue(it))
                    }
                }

                else -> {
                    // Covers a single installed tool or a missing path hint; in both cases the
                    // first installed tool is used.
                    val first = installedTools.first()
                    val channelId = toolStateManager.getInstalledTool(
                        first.toolId, first.productVersion, first.buildNumber
                    ).value?.first

                    if (channelId == null) {
                        Logger.warn(logPrefix(ideConnectionRequest) + "channel id for tool not found")
                        // A null here makes the launch selector throw, so handleStandardLauncher
                        // logs the attempt and retries.
                        return@coroutineScope null
                    }

                    ToolLaunchTarget(channelId, first.toolId)
                }
            }

            channelId
        }
    }

    /**
     * Builds the shared prefix for warnings, which callers complete with a specific reason.
     */
    private fun logPrefix(ideConnectionRequest: IdeConnectionRequest) =
        "Failed to launch IDE in environment: ${ideConnectionRequest.environmentId}, " +
                "ideHint: ${ideConnectionRequest.toolHint?.value}, " +
                "projectHint: ${ideConnectionRequest.projectPathHint}. Reason: "
}
