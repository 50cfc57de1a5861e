/*
 * Creates a workspace entity in a fresh kernel and presents the show-in-file-manager action for
 * it. It then performs the action and records the path handed to a fake OS integration. The action
 * must be enabled in a context that carries the workspace, and performing it must open the
 * directory the workspace was created from, exactly once.
 */
package com.jetbrains.toolbox.platform.workspace

import com.jetbrains.rhizomedb.asOf
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.actions.ActionPerform
import com.jetbrains.toolbox.platform.actions.ActionPerformer
import com.jetbrains.toolbox.platform.actions.context.ActionContext
import com.jetbrains.toolbox.platform.workspace.intellij.IntelliJWorkspaceEntityType
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceDataKeys
import com.jetbrains.toolbox.platform.workspace.ui.actions.impl.showWorkspaceInFileManager
import com.jetbrains.toolbox.rhizome.initializeKernel
import fleet.kernel.change
import fleet.kernel.dbSource
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath

class ShowWorkspaceInFileManagerTest {
  @Test
  fun `show in file manager opens the workspace's root`() {
    // SupervisorJob keeps one failing child from cancelling the others. The finally block cancels
    // the scope so that the kernel stops with the test.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      val kernel = initializeKernel(scope, false, listOf(WorkspaceRootEntity, IntelliJWorkspaceEntityType), Files.createTempDirectory("workspaces"))
      val dir = Files.createTempDirectory("project")
      val workspace = runBlocking(kernel) { change { IntelliJWorkspaceEntityType.new(dir, "project") } }
      val opened = mutableListOf<okio.Path>()
      // The fake answers getFileManagerName with Files and records each openPath argument. Any
      // other call throws, so an unexpected call fails the test.
      val osIntegration = fake<OSIntegrationManager>("getFileManagerName" to "Files") { name, args ->
        if (name == "openPath") { opened += args[0] as okio.Path; null } else error("not used: $name")
      }
      val action = showWorkspaceInFileManager(osIntegration)

      // Presenting, performing and reading workspace.location all run against the latest database
      // snapshot.
      asOf(kernel.dbSource.latest) {
        val context = ActionContext.empty.with(WorkspaceDataKeys.Workspace, workspace)
        val perform = action.present(context)
        assertIs<ActionPerform.Enabled>(perform)
        ActionPerformer.Default.perform(perform, scope, context)
        // The workspace's location is the created directory, as text.
        assertEquals(dir.toString(), workspace.location)
      }
      // Checked after asOf, so that the open call made while performing has been recorded.
      assertEquals(listOf(dir.toOkioPath()), opened)
    } finally {
      scope.cancel()
    }
  }
}
