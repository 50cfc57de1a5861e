/*
 * Checks that the project list view model splits detected projects into favourites and others,
 * keeps a hidden project out, and shows it again once its modification time moves past the hiding.
 * A MutableStateFlow is the only project detector, so the test can change what is detected.
 * ProjectManagerImpl feeds the view model, which reads and writes favourites through a settings
 * file in a temporary directory. Each check waits on model.state until the chosen list holds the
 * wanted names in order. The shared scope is cancelled at the end so that nothing the manager or
 * model launched outlives the test.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.DummyProjectLogCollector
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.InstalledToolProjectSource
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectExistenceCheckUpdater
import com.jetbrains.toolbox.project.ProjectIndexingService
import com.jetbrains.toolbox.project.ProjectManagerImpl
import com.jetbrains.toolbox.project.ProjectRefreshTriggerImpl
import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import java.nio.file.Files
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class ProjectListViewModelTest {
  /**
   * Builds a detected project backed by a fresh temporary directory, so each project has its own
   * real path and id. The same modified time serves the project and its single installed-tool
   * source.
   */
  private fun project(name: String, modified: Instant): DetectedProject {
    val dir = Files.createTempDirectory(name).toOkioPath()
    return DetectedProject(
      FileSystemProject(ProjectId(dir.toString()), name, IconSet.EMPTY, dir, null, modified),
      setOf(InstalledToolProjectSource(modified, ToolId("IDEA-U"), null, ChannelId("c"))),
    )
  }

  @Test
  fun `a favourite is listed apart, and a hidden project stays out until it is opened again`() {
    // SupervisorJob keeps one failing child coroutine from cancelling the others that the manager
    // and model start in this scope.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      val alpha = project("alpha", Instant.fromEpochSeconds(100))
      val beta = project("beta", Instant.fromEpochSeconds(200))
      // Assigning a new value to this flow is how the test simulates the detector finding new or
      // changed projects.
      val detected = MutableStateFlow(listOf(alpha, beta))
      val projects = ProjectManagerImpl(
        listOf(object : ProjectDetector { override val state = detected }),
        listOf(ProjectExistenceCheckUpdater(FileSystem.SYSTEM, scope)), emptyList(), ProjectRefreshTriggerImpl(), scope,
      )
      // Settings live in a settings.json under a new temporary directory, so favourites and hidden
      // projects start empty and later assertions read only what the model stored.
      val settings = SettingsManagerImpl(SettingsStorage(Files.createTempDirectory("settings").resolve("settings.json").toOkioPath(), FileSystem.SYSTEM))
      val model = ProjectListViewModelImpl(
        DevEnvironmentId.local, projects, fake<ToolManager>(),
        object : ToolStateAggregator {
          override suspend fun getTools() = MutableStateFlow(emptyMap<Pair<DevEnvironmentId, ChannelId>, Nothing>())
          override suspend fun getTools(environmentId: DevEnvironmentId) = MutableStateFlow(emptyMap<ChannelId, Nothing>())
        },
        object : RemoteProjectStatusAggregator {
          override val statusPerProject = MutableStateFlow(emptyMap<ProjectId, Nothing>())
          override fun statusPerProject(enviromentId: DevEnvironmentId) = statusPerProject
        },
        settings, scope, DummyProjectLogCollector,
        object : DevcontainersManager { override val state = MutableStateFlow(DevcontainersManager.State.Disabled) },
        fake<SafeProjectLauncher>("getCurrentlyOpening" to MutableStateFlow(emptyList<ProjectId>())) { name, _ -> error(name) },
        object : ProjectIndexingService { override val actionsPerProject = flowOf(emptyMap<ProjectId, Nothing>()) },
        MutableStateFlow(I18n(Locale.ENGLISH)),
        true,
      )
      // Blocks until a state appears whose chosen list has exactly these names in this order. If
      // none does within 10 seconds, withTimeout throws and the test fails, so asynchronous
      // updates are waited for rather than read once.
      fun names(lists: (ProjectListViewState) -> List<FileSystemProjectViewState>, wanted: List<String>) = runBlocking {
        withTimeout(10.seconds) { model.state.first { lists(it).map { p -> p.name } == wanted } }
      }
      // beta (modified at 200 s) is expected before alpha (100 s), so the list is asserted newer
      // first.
      names({ it.otherProjects }, listOf("beta", "alpha"))

      model.markFavorite(alpha.project.id, true)
      names({ it.favoriteProjects }, listOf("alpha"))
      names({ it.otherProjects }, listOf("beta"))

      model.markHidden(beta.project.id, true)
      names({ it.otherProjects }, emptyList())
      // Only alpha's id string is expected among the stored favourites; hiding beta must not add
      // it there.
      assertEquals(setOf(alpha.project.id.value), settings.settings.value.favoriteProjects)

      // Opened in an IDE after it was hidden, the project comes back.
      detected.value = listOf(alpha, beta.copy(project = (beta.project as FileSystemProject).copy(lastModified = Clock.System.now() + 1.hours)))
      // Setting the time an hour past now keeps the new modification time after the hide, however
      // slowly the test runs. The expected list holds only beta because alpha was moved to the
      // favourites earlier.
      names({ it.otherProjects }, listOf("beta"))
    } finally {
      // Cancelling stops every coroutine started in the scope, including those of the
      // existence-check updater.
      scope.cancel()
    }
  }
}
