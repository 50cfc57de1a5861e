/*
 * Builds the project list for one dev environment and keeps it current, and passes the user's
 * actions on that list to other services. The exposed state begins with a snapshot built right
 * away from current values, using empty statuses, tools, indexing actions and opening list. After
 * that, every emission from eight upstream flows runs viewState again. viewState turns each
 * checked-out project into a row through the overloaded toFileSystemProjectViewState functions,
 * drops hidden projects and separates favorites from the rest. Favorite and hide toggles are
 * written to the settings manager and come back through the settings flows, while launching and
 * log collection are delegated.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.project.AirWorkspace
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
import com.jetbrains.toolbox.project.CheckedOutProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.ProjectIndexingService
import com.jetbrains.toolbox.project.ProjectIndexerAction
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.preferredLaunchMethod
import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.util.getPresentablePath
import com.jetbrains.toolbox.viewmodel.tools.impl.toViewState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Instant

/**
 * Implements ProjectLogCollector as well as the view model interface, and collectLogs simply
 * forwards to the injected collector.
 */
internal class ProjectListViewModelImpl(
    private val enviromentId: DevEnvironmentId,
    private val projectManager: ProjectManager,
    private val toolManager: ToolManager,
    private val toolStateAggregator: ToolStateAggregator,
    private val remoteStatusAggregator: RemoteProjectStatusAggregator,
    private val settingsManager: SettingsManager,
    coroutineScope: CoroutineScope,
    private val projectLogCollector: ProjectLogCollector,
    devcontainersManager: DevcontainersManager,
    private val safeProjectLauncher: SafeProjectLauncher,
    override val projectIndexer: ProjectIndexingService,
    i18n: StateFlow<I18n>,
    private val supportsFavorites: Boolean,
) : ProjectLogCollector, ProjectListViewModel {

    private val i18n: StateFlow<I18n> = i18n
    /**
     * Holds project ids as strings. It is read once through value for the initial snapshot and
     * then combined as a flow.
     */
    private val favoriteProjects = settingsManager.settings.mapState {
        it.favoriteProjects
    }
    /**
     * Maps a project id string to the instant it was hidden from the Environment scope.
     * toFileSystemProjectViewState compares this instant with the project's lastModified.
     */
    private val hiddenProjects = settingsManager.settings.mapState {
        it.getHiddenProjects(ProjectSettings.HiddenFrom.Environment)
    }

    /**
     * The initial value has no statuses, tool descriptions or indexing actions, so the first frame
     * shows every status as UNKNOWN and no linked tool descriptions until the combined flow emits.
     */
    override val state: StateFlow<ProjectListViewState> =
        createFromSuspending(
            coroutineScope,
            initial = viewState(
                projectManager.state.value,
                emptyMap(),
                emptyMap(),
                favoriteProjects.value,
                hiddenProjects.value,
                devcontainersManager.state.value,
                emptyList(),
                emptyMap()
            )
        ) {
            // combineStates hands the latest value of each flow to viewState in argument order, so
            // this list must stay in the same order as viewState's parameters. The indexing map
            // becomes a StateFlow that starts on its first subscriber and starts out empty.
            combineStates(
                projectManager.state,
                remoteStatusAggregator.statusPerProject(enviromentId),
                toolStateAggregator.getTools(enviromentId),
                favoriteProjects,
                hiddenProjects,
                devcontainersManager.state,
                currentlyOpening,
                projectIndexer.actionsPerProject.stateIn(
                    coroutineScope,
                    started = SharingStarted.Lazily,
                    initialValue = emptyMap()
                ),
                ::viewState
            )
        }

    /**
     * This is a getter with no backing field, so the state block above can reference it even
     * though it is declared later.
     */
    override val currentlyOpening: StateFlow<List<ProjectId>>
        get() = safeProjectLauncher.currentlyOpening

    override fun markFavorite(
        id: ProjectId,
        value: Boolean
    ) {
        // Only settings are written here, and the row changes once the favoriteProjects flow emits
        // the new set.
        settingsManager.updateSettings { it.markProjectFavorite(id.value, value) }
    }

    override fun markHidden(id: ProjectId, value: Boolean) {
        // Hides the project only for the Environment scope, which is the same scope hiddenProjects
        // reads.
        settingsManager.updateSettings {
            it.markProjectHidden(
                id.value,
                value,
                ProjectSettings.HiddenFrom.Environment
            )
        }
    }

    /**
     * Returns null for a hidden project. Otherwise it adds status, icon, favorite flag and launch
     * methods to the base row for that project type.
     */
    private fun toFileSystemProjectViewState(
        checkedOutProject: CheckedOutProject,
        statusPerProject: Map<ProjectId, ProjectStatus>,
        launchMethods: List<LaunchMethod>,
        favoriteProjects: Set<String>,
        hiddenProjects: Map<String, Instant>,
    ): FileSystemProjectViewState? {
        // A project stays hidden only while its hide instant is at or after its lastModified. For
        // example, if it was hidden at 10:00 and last modified at 9:00, it is dropped. A
        // modification at 11:00 shows it again. A missing entry yields null, which is not true, so
        // the project is shown.
        if (hiddenProjects[checkedOutProject.id.value]?.let { it >= checkedOutProject.lastModified } == true) {
            return null
        }
        // The when has no else branch, so it depends on these three types covering
        // CheckedOutProject.
        val baseModel = when (checkedOutProject) {
            is FileSystemProject -> toFileSystemProjectViewState(checkedOutProject)
            is AirWorkspace -> toFileSystemProjectViewState(checkedOutProject)
            is RemoteProject -> toFileSystemProjectViewState(checkedOutProject)
        }
        // An EMPTY icon set is treated as no icon, and the row keeps the avatar built by the base
        // overload.
        val iconSet = checkedOutProject.iconSet.takeIf { it != IconSet.EMPTY }
        val status = statusPerProject[checkedOutProject.id] ?: ProjectStatus.UNKNOWN
        return baseModel.copy(
            status = status,
            iconData = iconSet?.let(::ProjectImageIconData) ?: baseModel.iconData,
            favorite = favoriteProjects.contains(checkedOutProject.id.value),
            launchMethods = launchMethods.mapNotNull { toViewState(it, toolManager) }
        )
    }

    private fun toFileSystemProjectViewState(
        fileSystemProject: FileSystemProject,
    ): FileSystemProjectViewState {
        // The presentable directory serves as both the description and the avatar seed, and the
        // directory is also passed to the open-in-file-manager action.
        val presentablePath = getPresentablePath(fileSystemProject.directory)
        return FileSystemProjectViewState(
            projectId = fileSystemProject.id,
            name = fileSystemProject.name,
            description = presentablePath,
            deleted = fileSystemProject.deleted,
            status = ProjectStatus.UNKNOWN,
            iconData = ProjectAvatarIconData(fileSystemProject.name, presentablePath),
            favorite = false,
            actions = listOf(
                ProjectAction.Hide,
                ProjectAction.OpenInFileManager(fileSystemProject.directory)
            ),
            launchMethods = emptyList(),
            linkedToolDescription = null,
        )
    }

    private fun toFileSystemProjectViewState(
        airWorkspace: AirWorkspace,
    ): FileSystemProjectViewState {
        // joinToString uses its default ", " separator, so a workspace with paths a and b shows
        // "a, b". The only action offered is Hide.
        val presentablePath = airWorkspace.paths.joinToString {
            getPresentablePath(it)
        }
        return FileSystemProjectViewState(
            projectId = airWorkspace.id,
            name = airWorkspace.name,
            description = presentablePath,
            deleted = airWorkspace.deleted,
            status = ProjectStatus.UNKNOWN,
            iconData = ProjectAvatarIconData(airWorkspace.name, presentablePath),
            favorite = false,
            actions = listOf(
                ProjectAction.Hide
            ),
            launchMethods = emptyList(),
            linkedToolDescription = null
        )
    }

    private fun toFileSystemProjectViewState(
        remoteProject: RemoteProject,
    ): FileSystemProjectViewState {
        // Remote projects use their location string as the description. They offer CollectLogs but
        // not Hide.
        return FileSystemProjectViewState(
            projectId = remoteProject.id,
            name = remoteProject.name,
            description = remoteProject.location,
            deleted = remoteProject.isDeleted,
            status = ProjectStatus.UNKNOWN,
            iconData = ProjectAvatarIconData(remoteProject.name, remoteProject.location),
            favorite = false,
            actions = listOf(
                ProjectAction.CollectLogs
            ),
            launchMethods = emptyList(),
            linkedToolDescription = null
        )
    }

    /**
     * Receives one value from each combined flow and builds the whole list again from scratch.
     */
    private fun viewState(
        projectModel: ProjectManager.Model,
        statusPerProject: Map<ProjectId, ProjectStatus>,
        toolDescriptions: Map<ChannelId, ToolDescription>,
        favoriteProjects: Set<String>,
        hiddenProjects: Map<String, Instant>,
        devcontainersState: DevcontainersManager.State,
        currentlyOpening: List<ProjectId>,
        indexingActionsPerProject: Map<ProjectId, ProjectIndexerAction>
    ): ProjectListViewState {
        // Until we really need it, let's keep it lazy
        val toolDescriptionsByToolId: Map<ToolId, ToolDescription> by lazy {
            toolDescriptions.values.associateBy { it.toolId }
        }

        // Projects are sorted newest first by lastModified before hidden ones are removed. The
        // non-favorite section keeps this order.
        val allProjects =
            projectModel.projects
                .filterIsInstance<CheckedOutProject>()
                .sortedByDescending { it.lastModified }
                .mapNotNull projects@{ project ->
                    val launchMethods = projectModel.sortedLaunchMethods(project.id)
                    // Only the preferred method decides the linked tool description, while every
                    // sorted method becomes a launch option.
                    val preferredLaunchMethod = projectModel.preferredLaunchMethod(project.id)
                    // A remote tool launch links its channel's description only when its
                    // counterpartStatus is missing. Install-and-open and remote available-tool
                    // methods look up the description by toolId, which builds the lazy toolId map
                    // on first use. Any other method links nothing.
                    val linkedToolDescription = preferredLaunchMethod?.let { method ->
                        val description: ToolDescription? = when (method) {
                            is RemoteToolLaunchMethod -> toolDescriptions[method.channelId]
                                ?.takeIf { it.counterpartStatus.isMissing }

                            is AvailableToolInstallAndOpenProject -> toolDescriptionsByToolId[method.toolId]
                            is RemoteAvailableToolLaunchMethod -> toolDescriptionsByToolId[method.toolId]
                            else -> null
                        }
                        description?.toViewState(i18n)
                    }
                    // The labelled return drops a hidden project from mapNotNull instead of
                    // leaving the lambda with a row.
                    val model = toFileSystemProjectViewState(
                        project,
                        statusPerProject,
                        launchMethods,
                        favoriteProjects,
                        hiddenProjects
                    ) ?: return@projects null

                    // An INDEX action adds an indexing entry after the row's base actions, and a
                    // project with no entry keeps its base actions unchanged.
                    val indexingAction = when (indexingActionsPerProject[project.id]) {
                        ProjectIndexerAction.INDEX -> ProjectAction.IndexWithEmbArk(project.id, null)
                        ProjectIndexerAction.CANCEL -> TODO("Implement ProjectIndexerAction.CANCEL action")
                        null -> null
                    }
                    model.copy(
                        actions = model.actions + listOfNotNull(indexingAction),
                        linkedToolDescription = linkedToolDescription
                    )
                }

        // A row counts as a favorite only when favorites are supported. Favorites are re-sorted by
        // name, while the other rows keep their recency order. For example, with favorites Zeta
        // and Alpha, the favorites section shows Alpha then Zeta. With supportsFavorites false,
        // every row goes into the second list.
        return allProjects
            .partition { it.favorite && supportsFavorites }
            .let { (favoriteProjects, otherProjects) ->
                ProjectListViewState(
                    favoriteProjects.sortedBy { it.name },
                    otherProjects,
                    devcontainersState,
                    currentlyOpening
                )
            }
    }

    override fun collectLogs(projectId: ProjectId) =
        projectLogCollector.collectLogs(projectId)

    /**
     * The launcher owns the currentlyOpening list that this view model exposes, so launching
     * through it can update that list.
     */
    override suspend fun launchProjectWithDefaultMethod(projectId: ProjectId) =
        safeProjectLauncher.launchProjectWithDefaultMethod(projectId)

    /**
     * The launch method is identified by its string id, and the launcher decides how it is stored.
     */
    override fun setCustomLaunchMethod(projectId: ProjectId, launchMethodId: String) {
        safeProjectLauncher.setCustomLaunchMethod(projectId, launchMethodId)
    }
}
