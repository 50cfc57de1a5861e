/*
 * Builds the Default-tagged action that reveals a workspace's root paths in the OS file manager.
 * Each dynamic evaluation reads the current roots and names the action after the platform's file
 * manager. The callback reuses the roots read in that same evaluation.
 */
package com.jetbrains.toolbox.platform.workspace.ui.actions.impl

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceActionTags
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceActions
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceDataKeys

import okio.Path.Companion.toOkioPath

fun showWorkspaceInFileManager(
  osIntegrationManager: OSIntegrationManager,
): Action = buildAction(WorkspaceActions.ShowInFileManager, trl("Show in file manager")) {
  val workspace = required(WorkspaceDataKeys.Workspace)

  tags(WorkspaceActionTags.Default)

  dynamic {
    val paths = workspace.value.roots.map { it.path }

    // A workspace with no roots has nothing to reveal, so the action is hidden instead of doing
    // nothing.
    setHidden(paths.isEmpty())

    setName(trl("Show in {{fileManager}}", "fileManager" to osIntegrationManager.fileManagerName))

    callback {
      paths.forEach { osIntegrationManager.openPath(it.toOkioPath()) }
    }
  }
}
