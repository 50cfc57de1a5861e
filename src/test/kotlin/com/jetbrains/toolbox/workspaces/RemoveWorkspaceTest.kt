/*
 * Checks that a project reported by a project detector turns into a workspace, and that the
 * remove-workspace action takes that workspace out again. Koin builds the platform workspace
 * module together with two extras: a coroutine scope joined to an initialized kernel, and a
 * detector that always reports one fixed project. The test waits for that single workspace and
 * checks its title and location. It then performs the removal action on it and waits until no
 * workspace is left. All waiting is bounded by a ten-second timeout.
 */
package com.jetbrains.toolbox.workspaces

import com.jetbrains.rhizomedb.asOf
import com.jetbrains.toolbox.platform.actions.ActionPerformer
import com.jetbrains.toolbox.platform.actions.context.ActionContext
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.workspace.Workspace
import com.jetbrains.toolbox.platform.workspace.koin.platformWorkspaceModule
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceDataKeys
import com.jetbrains.toolbox.platform.workspace.ui.actions.impl.removeWorkspace
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.InstalledToolProjectSource
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.projectDetector
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import fleet.kernel.dbSource
import fleet.kernel.rete.first
import fleet.kernel.rete.query
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.plus
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Instant
import okio.Path.Companion.toOkioPath
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class RemoveWorkspaceTest {
  @Test
  fun `a detected project shows as a workspace, and removing it from the widget takes it out`() {
    // SupervisorJob keeps the scope alive when one child coroutine fails.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val dir = Files.createTempDirectory("project").toOkioPath()
    val project = FileSystemProject(ProjectId(dir.toString()), "Demo", IconSet.EMPTY, dir, null, Instant.fromEpochSeconds(5))
    val source = InstalledToolProjectSource(Instant.fromEpochSeconds(5), ToolId("IDEA-U"), null, ChannelId("c"))
    val koin = koinApplication {
      modules(platformWorkspaceModule, module {
        single<CoroutineScope> {
          scope + initializeKernel(scope, false, getAll(), Files.createTempDirectory("rhizome"))
        }
        projectDetector<ProjectDetector> {
          // The state holds exactly one detected project with one source, so exactly one workspace
          // is expected.
          object : ProjectDetector { override val state = MutableStateFlow(listOf(DetectedProject(project, setOf(source)))) }
        }
      })
    }.koin
    try {
      val kernelScope = koin.get<CoroutineScope>()
      runBlocking(kernelScope.coroutineContext) {
        withTimeout(10.seconds) {
          // singleOrNull gives null both when there are no workspaces and when there is more than
          // one, so this waits until exactly one exists.
          val workspace = query { Workspace.all().singleOrNull() }.first { it != null }!!
          // Reads the workspace's title and location against the latest database state.
          asOf(kernelScope.coroutineContext.dbSource.latest) {
            assertEquals("Demo" to dir.toString(), workspace.title to workspace.location)
            val context = ActionContext.empty.with(WorkspaceDataKeys.Workspace, workspace)
            ActionPerformer.Default.perform(removeWorkspace().present(context), kernelScope, context)
          }
          // Waits until the workspace query reports none; if removal never lands, the surrounding
          // timeout fails the test.
          query { Workspace.all().isEmpty() }.first { it }
        }
      }
    } finally {
      // Runs even after a failure or timeout, so the kernel's coroutines don't outlive the test.
      koin.close()
      scope.cancel()
    }
  }
}
