/*
 * Keeps one combined, processed list of projects from several project sources and publishes it as
 * a state flow of sorted entries. Any source's flow emitting, a change in the stored local entries
 * whose activation dominates something, or a change in the projects part of the settings runs
 * updateProjects. That method runs under a mutex, takes the current value of every source, passes
 * the list through filter, and emits only when the result differs deeply from the previous one.
 * Emitted states are debounced for 30 seconds before reaching a StateChangeCollector, and refresh
 * asks each source for a forced search.
 */
package com.jetbrains.toolbox.projects.manager

import com.jetbrains.toolbox.Project
import com.jetbrains.toolbox.ProjectSource
import com.jetbrains.toolbox.ProjectsHelper
import com.jetbrains.toolbox.ProjectsUpdateReason
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.SpaceVcsInfoProvider
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.datamodel.fromProject
import com.jetbrains.toolbox.deepEquals
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

/**
 * The default context pairs a SupervisorJob with Dispatchers.IO, so one failing child coroutine
 * does not cancel the other collectors.
 */
class ProjectsManagerImpl(
  private val projectSources: List<ProjectSource>,
  private val settingsManager: SettingsManager,
  val statisticsManager: StatisticsManager,
  private val spaceVcsInfoProvider: SpaceVcsInfoProvider,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : ProjectsManager, CoroutineScope {

  /**
   * Last pipeline result, replaced only inside updateProjects; it is compared deeply with each new
   * result to skip emissions that would change nothing.
   */
  var projects: List<Project> = listOf()
    private set

  /**
   * Holds only entries whose feed item activation has a non-empty dominates list; filter hands it
   * to addDominates.
   */
  private var dominatingItems: List<ApplicationManagerModelLocalEntry> = listOf()

  // One update at a time, so an older computation cannot overwrite a newer one.
  private val updateMutex = Mutex()

  private val _state = MutableStateFlow(listOf<ApplicationManagerModelProjectEntry>())
  val state: StateFlow<List<ApplicationManagerModelProjectEntry>> = _state.asStateFlow()


  /**
   * Every project source triggers a recalculation; state changes reach the collector
   * only after 30 seconds without a further change.
   */
  init {
    for (source in projectSources) {
      launch {
        // collectLatest cancels a still-running update when this source emits again; the update
        // reads every source's current value, not only the emitted one.
        source.projects.collectLatest { updateProjects() }
      }
    }

    launch {
      state
          .debounce(30000)
          .collect(StateChangeCollector(this@ProjectsManagerImpl))
    }
  }

  suspend fun setLocalDominatingItems(items: List<ApplicationManagerModelLocalEntry>) {
    // A null activation or null dominates counts as not dominating, so three entries of which one
    // dominates yield a one-element list.
    val newDominatingItems = items.mapNotNull { it.takeIf { it.localItem.feedItem.activation?.dominates?.isNotEmpty() ?: false } }
    if (dominatingItems.deepEquals(newDominatingItems).not()) {// local entries are changed, projects need to be recalculated
      dominatingItems = newDominatingItems
      val reason = ProjectsUpdateReason.LOCAL_ENTRIES_CHANGED
      Logger.info("" + reason)
      updateProjects()
    }
  }

  suspend fun onSettingsChange(oldSettings: SelfSettings, newSettings: SelfSettings) = coroutineScope {
    // Other settings changes are ignored here; only a differing projects value triggers a
    // recalculation.
    if (oldSettings.projects != newSettings.projects) {
      val reason = ProjectsUpdateReason.PROJECTS_SETTINGS_CHANGED
      Logger.info("" + reason)
      updateProjects()
    }
  }

  suspend fun refresh() {
    for (projectSource in projectSources) {
      try {
        // A failure in one source is logged and the loop continues with the next source.
        projectSource.forcedSearch()
      } catch (e: Throwable) {
        Logger.error(e, "$projectSource" + "")
      }
    }
  }

  private suspend fun updateProjects() = updateMutex.withLock {
    val startTime = Instant.now()
    // Reads whatever value each source flow holds right now instead of waiting for new emissions.
    val initProjects = projectSources.flatMap { it.projects.value }
    val newProjects = filter(initProjects)
    if (projects.deepEquals(newProjects).not()) {
      projects = newProjects
      // Sorting makes the published order independent of the order of the sources.
      val newEntries = projects.map { fromProject(it) }.sorted()
      _state.emit(newEntries)
    }
    // Measured over the whole pipeline and logged whether or not anything was emitted.
    val time = ChronoUnit.MILLIS.between(startTime, Instant.now())
    Logger.info("" + time + "" + newProjects.size + "")
  }

  suspend fun filter(projects: List<Project>): List<Project> {
    // The settings value is cast to SelfSettings, so a value of another type throws here.
    val favorites = (settingsManager.settings.value as SelfSettings).favoriteProjects
    val hiddenProjects = (settingsManager.settings.value as SelfSettings).hiddenProjects
    // Steps run innermost first: mergeProjects, updateHidden, removeHidden, setupFavorites,
    // setDefaultOpenItems, addDominates, addExistingGitVcs, then mergeWithSpaceProjects.
    return mergeWithSpaceProjects(
      ProjectsHelper.addExistingGitVcs(
        ProjectsHelper.addDominates(
          ProjectsHelper.setDefaultOpenItems(
            ProjectsHelper.setupFavorites(
              ProjectsHelper.removeHidden(
                ProjectsHelper.updateHidden(
                  ProjectsHelper.mergeProjects(projects), hiddenProjects, settingsManager
                ), hiddenProjects
              ), favorites
            ), settingsManager.settings.value as SelfSettings
          ), dominatingItems
        )
      )
    )
  }

  private suspend fun mergeWithSpaceProjects(projects: List<Project>): List<Project> {
    val spaceProjects = mutableListOf<Project>()
    val gitProjects = mutableListOf<Project>()
    projects.forEach {
      if(it.type == ProjectType.Space) {
        spaceProjects.add(it)
      } else {
        gitProjects.add(it)
      }
    }
    gitProjects.forEach {
      // Each non-Space project gets the VcsInfo items the provider finds among the Space projects
      // for its remote URLs.
      spaceVcsInfoProvider.provideInfosIfExist(spaceProjects, it.vcsInfo.map { it.getRemoteUrl() }).forEach { vcsInfo -> it.addVcsItem(vcsInfo) }
    }
    // Non-Space projects come first, in their original relative order, followed by Space projects.
    return gitProjects + spaceProjects
  }

  fun getProjectByVcsInfo(vcsInfo: VcsInfo): Project? {
    // Returns the first project with any VcsInfo similar to the given one, or null when none
    // matches.
    return projects.find { project ->
      project.vcsInfo.find { it.isSimilar(other = vcsInfo) }?.let { true } ?: false
    }
  }

}
