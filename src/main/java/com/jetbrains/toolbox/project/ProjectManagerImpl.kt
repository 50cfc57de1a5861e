/*
 * Builds one observable project model out of several detectors and updaters, and launches
 * projects. Detector states are combined, and on each emission the detected projects are grouped
 * by id and merged per project kind: file system, VCS and remote. The resulting model is then
 * passed through the updaters and shared as a lazily started state flow. Launching goes to the
 * first launcher that accepts the project. A missing project path is reported to the
 * existence-check updater before the error is rethrown.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.io.nameWithoutExtension
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import org.tinylog.kotlin.Logger

internal class ProjectManagerImpl(
  detectors: List<ProjectDetector>,
  updaters: List<ProjectModelUpdater>,
  private val launchers: List<ProjectLauncher>,
  projectRefreshTrigger: ProjectRefreshTrigger,
  applicationCoroutineScope: CoroutineScope,
) : ProjectManager {
  /**
   * single() throws unless exactly one ProjectExistenceCheckUpdater is among the updaters, so
   * construction requires exactly one.
   */
  private val projectExistenceCheckUpdater = updaters.filterIsInstance<ProjectExistenceCheckUpdater>().single()

  // Detector states are merged into one model, which is then passed through every updater in order.
  override val state: StateFlow<ProjectManager.Model> = run {
    // Lower priority values run first, because fold applies updaters in list order and each one
    // receives the flow produced by the previous one.
    val sortedUpdaters = updaters.sortedBy { it.priority }
    // distinctUntilChanged drops repeated identical states from a detector, so an unchanged
    // detector does not trigger a remerge.
    val initial = combine(detectors.map { it.state.distinctUntilChanged() }) { states ->
      combineAndConvert(states.flatMap { it })
    }
    sortedUpdaters.fold(initial) { s, updater -> updater.updateProjectModel(s) }
  }
    .stateIn(
      scope = applicationCoroutineScope,
      SharingStarted.Lazily,
      initialValue = ProjectManager.Model(
        detectedProjects = emptySet(),
        importedProjects = emptySet(),
        fullProjects = emptyMap(),
        toolActionsPerProject = emptyMap(),
        projectSources = emptyMap(),
      ),
    )

  init {
    // Asks for an initial scan as soon as the manager is constructed.
    projectRefreshTrigger.emit(ProjectRefreshTrigger.Event.SCAN)
  }

  /**
   * Launches the specified project using an appropriate launcher.
   *
   * @param project The project to be launched.
   *
   * @throws NoSuchElementException If no suitable launcher is found for the project.
   * @throws ProjectPathDoesNotExistException If the project path does not exist.
   */
  override suspend fun launch(project: Project, launchMethod: LaunchMethod) {
    // Launchers are tried in list order, and the first whose canLaunch returns true is used.
    val launcher = launchers.firstOrNull { it.canLaunch(project) } ?: run {
      Logger.error("No launcher found for $project")
      throw NoSuchElementException()
    }

    try {
      launcher.launch(project, launchMethod)
    } catch (e: ProjectPathDoesNotExistException) {
      // The project is marked deleted before rethrowing, so the caller still sees the failure.
      projectExistenceCheckUpdater.markDeleted(e.projectId)
      throw e
    }
  }

  override suspend fun checkExists(projectId: ProjectId): Boolean {
    return projectExistenceCheckUpdater.checkProject(projectId)
  }

  /**
   * In each id group, only entries whose project is an instance of clazz are kept, and a group
   * with no match yields nothing. The kept projects are merged into one, and their sources are
   * unioned into a set. For example, a FileSystemProject and a VcsRepository sharing an id produce
   * one entry in each of the two passes.
   */
  private fun <P: Project> Iterable<Iterable<DetectedProject>>.filterAndMergeDetectedProjects(
    clazz: KClass<P>,
    mergeWith: (Iterable<TypedDetectedProject<P>>) -> P,
  ): Iterable<DetectedProject> =
    mapNotNull { detectedProjectGroup ->
      detectedProjectGroup
        .filter { clazz.isInstance(it.project) }
        .takeIf { it.isNotEmpty() }
        ?.let { filteredDetectedProjects ->
          @Suppress("UNCHECKED_CAST")
          val typedDetectedProjects = filteredDetectedProjects.map { TypedDetectedProject(it.project as P, it.source) }
          val project = mergeWith(typedDetectedProjects)
          val detections = filteredDetectedProjects.flatMap { it.source }.toSet()
          DetectedProject(project, detections)
        }
    }

  private data class TypedDetectedProject<out P: Project>(val project: P, val source: Collection<ProjectSource>)

  private fun mergeFileSystemProjects(projects: Iterable<TypedDetectedProject<FileSystemProject>>): FileSystemProject {
    /**
     * A lone entry is returned unchanged. Otherwise the merged project takes its id and directory
     * from the first entry, the name from the first entry whose name differs from its directory
     * name and matches its file name without extension, the first non-empty icon set, the first
     * non-null file and the newest lastModified, and it counts as deleted if any entry is.
     */
    return projects.singleOrNull()?.project ?: projects.first().project.let {
      FileSystemProject(
        id = it.id,
        name = projects.firstNotNullOfOrNull { p ->
          val name = p.project.name
          name
            .takeIf { name != p.project.directory.name && name == p.project.file?.nameWithoutExtension }
        } ?: it.name,
        iconSet = projects.firstNotNullOfOrNull { p -> p.project.iconSet.takeIf { it != IconSet.EMPTY } } ?: IconSet.EMPTY,
        directory = it.directory,
        deleted = projects.any { it.project.deleted },
        file = projects.firstNotNullOfOrNull { it.project.file },
        lastModified = projects.maxOf { it.project.lastModified }
      )
    }
  }

  private fun mergeVcsProjects(projects: Iterable<TypedDetectedProject<VcsRepository>>): VcsRepository {
    // Just pick the first one.
    return projects.first().project
  }

  private fun mergeRemoteProjects(projects: Iterable<TypedDetectedProject<RemoteProject>>): RemoteProject {
    // The entry with the External source is preferred, falling back to the first entry. Its copy
    // gets the first non-empty icon set and the newest lastModified as lastOpenedTimeStamp.
    val external = projects.firstOrNull { it.source.contains(RemoteEnvironmentProjectSource.External) } ?: projects.first()

    return external.project.copy(
      iconSet = projects.firstNotNullOfOrNull { p -> p.project.iconSet.takeIf { it != IconSet.EMPTY } } ?: IconSet.EMPTY,
      lastOpenedTimeStamp = projects.maxOf { it.project.lastModified }
    )
  }

  private fun combineAndConvert(detectedProjects: Collection<DetectedProject>): ProjectManager.Model {
    // groupBy keeps the first-seen order of ids and of entries within each group, and the "first"
    // choices in the merge functions depend on that order.
    val groupedDetectedProjects = detectedProjects
      .groupBy { it.project.id }
      .values

    val mergedFileSystemProjects = groupedDetectedProjects.filterAndMergeDetectedProjects(FileSystemProject::class, ::mergeFileSystemProjects)
    val mergedVcsProjects = groupedDetectedProjects.filterAndMergeDetectedProjects(VcsRepository::class, ::mergeVcsProjects)
    val mergedRemoteProjects = groupedDetectedProjects.filterAndMergeDetectedProjects(RemoteProject::class, ::mergeRemoteProjects)

    val mergedProjects = mergedFileSystemProjects + mergedVcsProjects + mergedRemoteProjects

    // projectSources is built with associate, so when one id appears under two project kinds, the
    // later pass (remote after VCS after file system) overwrites the earlier one.
    return ProjectManager.Model(
      detectedProjects = mergedProjects.map { it.project }.toSet(),
      importedProjects = emptySet(),
      fullProjects = emptyMap(),
      toolActionsPerProject = emptyMap(),
      projectSources = mergedProjects.associate { it.project.id to it.source },
    )
  }
}
