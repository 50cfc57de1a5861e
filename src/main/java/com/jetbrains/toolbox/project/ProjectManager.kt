package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import org.koin.core.definition.Definition
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier

/** All known projects, merged from every detector, and how each can be opened. */
interface ProjectManager {
    val state: StateFlow<Model>

    suspend fun launch(project: Project, launchMethod: LaunchMethod)

    /** Checks the disk again; a project found missing is marked deleted. */
    suspend fun checkExists(projectId: ProjectId): Boolean

    data class Model(
        val detectedProjects: Set<Project>,
        val importedProjects: Set<Project>,
        val fullProjects: Map<ProjectId, Project>,
        val toolActionsPerProject: Map<ProjectId, List<LaunchMethodWithPriority>>,
        val projectSources: Map<ProjectId, Collection<ProjectSource>>,
        /** Projects tied to another one, by the id of that one (a repository and its checkouts). */
        val linkedProjects: Map<ProjectId, List<LinkedProject>> = emptyMap(),
    ) {
        val projects: List<Project> get() = (detectedProjects + importedProjects).toList()

        operator fun get(projectId: ProjectId): Project? =
            fullProjects[projectId] ?: detectedProjects.find { it.id == projectId } ?: importedProjects.find { it.id == projectId }

        /** The launch methods of a project, the preferred first. */
        fun sortedLaunchMethods(projectId: ProjectId): List<LaunchMethod> =
            toolActionsPerProject[projectId].orEmpty().sortedBy { it.priority }.map { it.launchMethod }

        /** Keeps only the projects that pass [predicate], with their launch methods and sources. */
        fun filteredBy(predicate: (Project) -> Boolean): Model {
            val kept = projects.filter(predicate).mapTo(mutableSetOf()) { it.id }
            return Model(
                detectedProjects.filterTo(mutableSetOf()) { it.id in kept },
                importedProjects.filterTo(mutableSetOf()) { it.id in kept },
                fullProjects.filterKeys { it in kept },
                toolActionsPerProject.filterKeys { it in kept },
                projectSources.filterKeys { it in kept },
                linkedProjects.filterKeys { it in kept },
            )
        }
    }
}

fun ProjectManager.Model.preferredLaunchMethod(projectId: ProjectId): LaunchMethod? = sortedLaunchMethods(projectId).firstOrNull()

/** A view of this manager that shows only the projects passing [predicate]. */
fun ProjectManager.filteredBy(predicate: (Project) -> Boolean): ProjectManager {
    val delegate = this
    return object : ProjectManager by delegate {
        override val state: StateFlow<ProjectManager.Model> = delegate.state.mapState { it.filteredBy(predicate) }
    }
}

/** The id of a project on a remote environment, unique across environments. */
fun fullRemoteProjectId(environmentId: String, projectId: String): ProjectId = ProjectId("$environmentId:$projectId")

/** Collects diagnostic logs of a project, where the project's environment keeps any. */
interface ProjectLogCollector {
    fun collectLogs(projectId: ProjectId)
}

/** Local projects have no logs of their own. */
object DummyProjectLogCollector : ProjectLogCollector {
    override fun collectLogs(projectId: ProjectId) = Unit
}

enum class ProjectIndexingAction { INDEX, CANCEL }

typealias ProjectIndexerAction = ProjectIndexingAction

/** Offers to index or stop indexing each project for the AI assistant. */
interface ProjectIndexingService {
    val actionsPerProject: Flow<Map<ProjectId, ProjectIndexingAction>>
}

/**
 * Adds the launch methods that depend on something outside the model (installed tools, the feed): whenever the model
 * or [externalStateFlow] changes, each project's methods from this updater are computed again.
 */
abstract class LaunchMethodUpdater<S>(protected val coroutineScope: CoroutineScope) : ProjectModelUpdater {
    protected abstract val externalStateFlow: Flow<S>

    /** Updaters run in ascending order. */
    protected abstract val order: Int

    override val priority: Int get() = order

    protected abstract suspend fun getLaunchMethods(project: Project, sources: Collection<ProjectSource>, externalState: S): List<LaunchMethodWithPriority>

    override fun updateProjectModel(model: Flow<ProjectManager.Model>): Flow<ProjectManager.Model> =
        combine(model, externalStateFlow) { current, externalState ->
            val added = current.projects.associate { project ->
                project.id to getLaunchMethods(project, current.projectSources[project.id].orEmpty(), externalState)
            }
            current.copy(toolActionsPerProject = (current.toolActionsPerProject.keys + added.keys).associateWith {
                current.toolActionsPerProject[it].orEmpty() + added[it].orEmpty()
            })
        }
}

inline fun <reified T : ProjectModelUpdater> Module.projectModelUpdater(noinline definition: Definition<T>) {
    single<ProjectModelUpdater>(TypeQualifier(T::class), definition = definition)
}

inline fun <reified T : ProjectLauncher> Module.projectLauncher(noinline definition: Definition<T>) {
    single<ProjectLauncher>(TypeQualifier(T::class), definition = definition)
}

inline fun <reified T : ProjectDetector> Module.projectDetector(noinline definition: Definition<T>) {
    single<ProjectDetector>(TypeQualifier(T::class), definition = definition)
}
