/*
 * Builds the recents page from the project model, the local and remote project statuses, the
 * settings, the providers and the tool descriptions, recomputing the whole state on any change.
 * Projects are filtered by the recents hidden list, sorted newest first, turned into page
 * projects, and split into open ones and the rest. Launching, and the list of projects being
 * opened, are passed straight to the given SafeProjectLauncher. Hiding writes to the settings, and
 * the new settings then flow back into the state.
 */
package com.jetbrains.toolbox.viewmodel.recents

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.image.internal.getImage
import com.jetbrains.toolbox.project.AirWorkspace
import com.jetbrains.toolbox.project.CheckedOutProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.preferredLaunchMethod
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.util.getPresentablePath
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectImageIconData
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.projects.toViewState
import com.jetbrains.toolbox.viewmodel.tools.impl.toViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Instant

/**
 * The recent projects of this machine and of every remote environment, built from the project
 * model; hiding a project here hides it from the recents only.
 */
internal class RecentsViewModelImpl(
    private val projectManager: ProjectManager,
    private val toolManager: ToolManager,
    toolProcessManager: ToolProcessManager,
    remoteStatusAggregator: RemoteProjectStatusAggregator,
    private val toolStateAggregator: ToolStateAggregator,
    private val settingsManager: SettingsManager,
    private val devEnvironmentManager: DevEnvironmentManager,
    uiCoroutineScope: CoroutineScope,
    private val safeProjectLauncher: SafeProjectLauncher,
    private val i18nManager: I18nManager,
) : RecentsViewModel {

    /**
     * Starts with an empty map, so the state does not wait for the aggregator. getTools is only
     * called once the flow is collected.
     */
    private val tools = flow { emitAll(toolStateAggregator.getTools()) }.onStart { emit(emptyMap()) }

    /**
     * There are six source flows, but kotlinx's typed combine takes at most five. The inner
     * combine therefore packs the model and both status maps into a Triple. Local statuses start
     * as an empty map, so they never hold the state back.
     */
    override val state: StateFlow<RecentProjectsState> = combine(
        combine(projectManager.state, toolProcessManager.statusPerProject.onStart { emit(emptyMap()) }, remoteStatusAggregator.statusPerProject) { model, local, remote ->
            Triple(model, local, remote)
        },
        settingsManager.settings,
        devEnvironmentManager.providers,
        tools,
    ) { (model, localStatus, remoteStatus), settings, providers, toolDescriptions ->
        val hidden = settings.getHiddenProjects(ProjectSettings.HiddenFrom.Recents)
        // Pairs each environment with its provider, reading each provider's current list. A change
        // to an environment list alone does not recompute the state.
        val environments = providers.flatMap { provider -> provider.environments.value.map { it to provider } }
        // Projects with no modification time, that is kinds other than checked-out and remote,
        // sort after all dated ones.
        val projects = model.projects
            .filter { !isHidden(it, hidden) }
            .sortedByDescending { lastModified(it) }
            .mapNotNull { project ->
                val status = (if (project is RemoteProject) remoteStatus[project.id] else localStatus[project.id]) ?: ProjectStatus.UNKNOWN
                // Matched on the string form of the environment id. An unknown environment leaves
                // the project with no environment name, icon or GoToEnvironment action.
                val environment = (project as? RemoteProject)?.let { remote -> environments.find { it.first.id.toString() == remote.environmentId } }
                // Only a remote tool launch method gets a tool description. It is found by
                // matching its channel id against the second part of the tool map's keys.
                val toolDescription = when (val method = model.preferredLaunchMethod(project.id)) {
                    is RemoteToolLaunchMethod -> toolDescriptions.entries.find { it.key.second == method.channelId }?.value?.toViewState(i18nManager.state)
                    else -> null
                }
                // Project kinds that toProject does not handle come back null and are dropped.
                toProject(project, status, environment, toolDescription, model)
            }
        // partition keeps the newest-first order inside each list.
        val (active, closed) = projects.partition { it.active }
        RecentProjectsState(active, closed)
    }.stateIn(uiCoroutineScope, SharingStarted.Eagerly, RecentProjectsState(emptyList(), emptyList()))

    override val currentlyOpening: StateFlow<List<ProjectId>>
        get() = safeProjectLauncher.currentlyOpening

    /**
     * Only the settings are changed. The state drops or restores the project once the updated
     * settings arrive.
     */
    override fun markHidden(id: ProjectId, value: Boolean) {
        settingsManager.updateSettings { it.markProjectHidden(id.value, value, ProjectSettings.HiddenFrom.Recents) }
    }

    override fun setCustomLaunchMethod(projectId: ProjectId, launchMethodId: String) {
        safeProjectLauncher.setCustomLaunchMethod(projectId, launchMethodId)
    }

    override suspend fun launchProjectWithDefaultMethod(projectId: ProjectId): SafeProjectLauncher.Result =
        safeProjectLauncher.launchProjectWithDefaultMethod(projectId)

    /**
     * Only checked-out and remote projects carry a time. Every other kind gives null.
     */
    private fun lastModified(project: Project): Instant? = when (project) {
        is CheckedOutProject -> project.lastModified
        is RemoteProject -> project.lastModified
        else -> null
    }

    // A project hidden at or after its last change stays hidden; a later change shows it again.
    private fun isHidden(project: Project, hidden: Map<String, Instant>): Boolean {
        val hiddenAt = hidden[project.id.value] ?: return false
        // A listed project with no modification time stays hidden for good.
        val modified = lastModified(project) ?: return true
        // Example: a project hidden at time 100 and changed at 90 stays hidden; if it is changed
        // at 120, it shows again.
        return hiddenAt >= modified
    }

    private fun toProject(
        project: Project,
        status: ProjectStatus,
        environment: Pair<DevEnvironment, DevEnvironmentProvider>?,
        toolDescription: com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolDescriptionViewState?,
        model: ProjectManager.Model,
    ): RecentProjectsState.Project? {
        // Each kind yields its location text, deleted flag and actions. A file-system project can
        // also be opened in the file manager. A workspace joins its paths with commas. A remote
        // project gets GoToEnvironment only if its environment was found, and any other kind is
        // skipped.
        val (location, deleted, actions) = when (project) {
            is FileSystemProject -> Triple(
                getPresentablePath(project.directory), project.deleted,
                listOf(RecentProjectsState.Project.Action.Hide, RecentProjectsState.Project.Action.OpenInFileManager(project.directory)),
            )
            is AirWorkspace -> Triple(project.paths.joinToString { getPresentablePath(it) }, project.deleted, listOf(RecentProjectsState.Project.Action.Hide))
            is RemoteProject -> Triple(
                project.location, project.isDeleted,
                listOfNotNull(
                    RecentProjectsState.Project.Action.Hide,
                    environment?.let { (env, _) -> RecentProjectsState.Project.Action.GoToEnvironment(env.id, env.name.value) },
                ),
            )
            else -> return null
        }
        // A project counts as active while its status is PREPARING, WORKING or READY, so UNKNOWN
        // lands among the closed ones. An empty icon set falls back to an avatar of the name,
        // seeded by the location.
        return RecentProjectsState.Project(
            projectId = project.id,
            name = project.name,
            location = location,
            active = status == ProjectStatus.PREPARING || status == ProjectStatus.WORKING || status == ProjectStatus.READY,
            environmentName = environment?.first?.name?.value,
            environmentIcon = environment?.second?.icon?.getImage(),
            iconData = project.iconSet.takeIf { it != IconSet.EMPTY }?.let(::ProjectImageIconData) ?: ProjectAvatarIconData(project.name, location),
            status = status,
            deleted = deleted,
            actions = actions,
            launchMethods = model.sortedLaunchMethods(project.id).mapNotNull { toViewState(it, toolManager) },
            toolDescription = toolDescription,
        )
    }
}
