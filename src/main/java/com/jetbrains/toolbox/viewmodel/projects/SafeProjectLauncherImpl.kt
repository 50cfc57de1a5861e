/*
 * Opens a project by id through ProjectManager and reports each failure as a snackbar notification
 * plus a Result value instead of a thrown exception. launchProjectWithDefaultMethod looks up the
 * project in the current ProjectManager state and runs a remote project's beforeOpen hook. It then
 * takes the first sorted launch method, retrying with backoff for remote projects, waits out any
 * install of that method's tool, and hands off to safeLaunchProject on the IO dispatcher.
 * currentlyOpening is shared state that gains a project id before each launch attempt and loses it
 * afterwards. setCustomLaunchMethod stores a per-project launch method id in settings.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ProjectOpenCancelledException
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.ProjectPathDoesNotExistException
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.ToolNotInstalledException
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Notifications are launched in coroutineScope rather than the caller's coroutine, so a snackbar
 * still gets shown when the calling coroutine is cancelled.
 */
class SafeProjectLauncherImpl(
    private val projectManager: ProjectManager,
    private val snackbarManager: SnackbarManager,
    private val settingsManager: SettingsManager,
    private val toolStateAggregator: ToolStateAggregator,
    private val i18n: I18n,
    private val devEnvironmentManager: DevEnvironmentManager,
    private val coroutineScope: CoroutineScope
) : SafeProjectLauncher {

    /**
     * Ids of projects whose launch is in progress; a project launched twice at once appears twice,
     * and each finished attempt removes only one occurrence, because List minus drops the first
     * match.
     */
    override val currentlyOpening = MutableStateFlow<List<ProjectId>>(listOf())

    /**
     * Yields NoProject, Interrupted or NoLaunchMethod itself; any other result comes from
     * safeLaunchProject.
     */
    override suspend fun launchProjectWithDefaultMethod(projectId: ProjectId): Result {
        val model = projectManager.state.value
        val project = model[projectId] ?: run {
            showNotification(i18n.tr("Failed to open {{projectId}}. The project has been deleted or moved", "projectId" to projectId))
            return Result.NoProject
        }
        val envId = if (project is RemoteProject) {
            // Splits at the first colon, so "prov:env:1" gives provider "prov" and id "env:1";
            // with no colon both substring calls return the whole string.
            DevEnvironmentId(DevEnvironmentProviderId(project.environmentId.substringBefore(":")), project.environmentId.substringAfter(":"))
        } else DevEnvironmentId.local

        try {
            if (project is RemoteProject) {
                project.beforeOpen()
            }
        } catch (e: ProjectOpenCancelledException) {
            // The exception message is used as the translation key; a null message interrupts
            // without a notification.
            e.message?.let {
                showNotification(i18n.tr(it))
            }
            return Result.Interrupted
        }

        val launchMethod =
            model.sortedLaunchMethods(project.id).firstOrNull() ?: run {
                if (project !is RemoteProject) {
                    null
                } else {
                    // retry with backoff for remote projects
                    delayBackoff(attempts = 3, initialDelay = 1.seconds) {
                        projectManager.state.value.sortedLaunchMethods(project.id).firstOrNull()
                    }
                }
            }
            ?: run {
                showNotification(i18n.tr("Failed to open {{project name}}. The tool associated with this project is no longer available.", "project name" to project.name))
                return Result.NoLaunchMethod
            }

        // For install-type methods, use the method recomputed after the tool finished installing;
        // if the tool is not installed afterwards, keep the original install method.
        val launchMethodToUse =
            when (launchMethod) {
                is AvailableToolInstallAndOpenProject -> awaitInstallationUpdateLaunchMethod(envId, project, launchMethod.toolId) ?: launchMethod
                is RemoteAvailableToolLaunchMethod -> awaitInstallationUpdateLaunchMethod(envId, project, launchMethod.toolId) ?: launchMethod
                else -> launchMethod
            }

        return safeLaunchProject(project, launchMethodToUse)
    }

    override fun setCustomLaunchMethod(projectId: ProjectId, launchMethodId: String) {
        settingsManager.updateSettings { settings ->
            settings.copy(
                projects = settings.projects.toMutableMap().apply {
                    // Creates default ProjectSettings when the project has none yet and replaces
                    // only launchMethodId, so the project's other settings are kept.
                    compute(projectId.value) { _, projectSettings ->
                        (projectSettings ?: ProjectSettings())
                            .copy(launchMethodId = launchMethodId)
                    }
                }.toMap()
            )
        }
    }

    private fun showNotification(text: String) {
        // Fire-and-forget: the caller does not wait for the snackbar, and a failure inside it does
        // not reach the launch result.
        coroutineScope.launch {
            val snack = snackbarManager.inAppNotification(text)
            snackbarManager.showSnackbar(snack)
        }
    }

    private suspend fun awaitInstallationUpdateLaunchMethod(envId: DevEnvironmentId, project: Project, toolId: ToolId): LaunchMethod? {
        val toolStateFlow = toolStateAggregator.getTools(envId).mapState { it.values.find { tool -> tool.toolId == toolId } }

        // Suspends while the tool is being installed in this environment. A tool that is not
        // being installed gives null at once, so the caller falls back to install-and-open.
        val updatedInstalledTool = toolStateFlow.first { toolState ->
            toolState?.isInstalled == true || toolState?.state?.isUpdating() != true
        }
        if (updatedInstalledTool?.isInstalled != true) return null
        // Waits one second before reading the launch methods again; the result can still be null
        // if none are listed.
        delay(1.seconds)

        return projectManager.state.value.sortedLaunchMethods(project.id).firstOrNull()
    }

    /**
     * The finally block removes the id on every exit, including cancellation and exceptions not
     * caught here, so currentlyOpening does not keep stale ids.
     */
    private suspend fun safeLaunchProject(project: Project, launchMethod: LaunchMethod): Result = withContext(Dispatchers.IO) {
        currentlyOpening.update { it + project.id }
        try {
            projectManager.launch(project, launchMethod)
            return@withContext Result.Success
        } catch (exception: ProjectPathDoesNotExistException) {
            Logger.info("Failed to launch project, path '${exception.projectPath}' does not exist")
            return@withContext Result.PathDoesNotExist(
                projectId = exception.projectId,
                path = exception.projectPath.toString(),
            )
        } catch (exception: ToolNotInstalledException) {
            Logger.info("Failed to launch project: ${exception.message}")
            showNotification(i18n.tr("Please install {{tool name}} to open {{project name}}.", "project name" to project.name, "tool name" to exception.toolName))
            return@withContext Result.ToolNotInstalled
        } catch (exception: EnvironmentError) {
            Logger.info("Failed to launch project: ${exception.message}")
            val errorMessage = buildString {
                // A localized "Disk full" with detail "2 GB needed" becomes "Disk full. 2 GB
                // needed".
                append(exception.localized.localize(i18n))
                exception.detailed?.let {
                    append(". ")
                    append(it.localize(i18n))
                }
            }
            showNotification(i18n.tr("Failed to open {{project name}}: {{reason}}", "project name" to project.name, "reason" to errorMessage))
            return@withContext Result.Error
        } catch (exception: Exception) {
            // CancellationException is also an Exception; ensureActive rethrows if this coroutine
            // was cancelled, so cancellation is not reported as a failure to open.
            currentCoroutineContext().ensureActive()
            val message = exception.message
            if (message != null) {
                showNotification(i18n.tr("Failed to open {{project name}}: {{reason}}.", "project name" to project.name, "reason" to message))
            } else {
                showNotification(i18n.tr("Failed to open {{project name}}.", "project name" to project.name))
            }
            return@withContext Result.Error
        } finally {
            currentlyOpening.update { it - project.id }
        }
    }
}

/**
 * Calls [block] up to [attempts] times until it gives a value, waiting [initialDelay] before the
 * second call and twice as long before each next one.
 */
private suspend fun <T : Any> delayBackoff(attempts: Int, initialDelay: Duration, block: suspend () -> T?): T? {
    var wait = initialDelay
    // The return inside let leaves delayBackoff itself, because repeat is inline. With attempts =
    // 0 the block never runs and null is returned.
    repeat(attempts) { attempt ->
        if (attempt > 0) {
            delay(wait)
            // With initialDelay 1 s the waits run 1 s, 2 s, 4 s and so on; the wait doubled after
            // the final call is never used.
            wait *= 2
        }
        block()?.let { return it }
    }
    return null
}
