/*
 * Builds the remove-workspace action, tagged Default so WorkspaceMenu lists it after any open-with
 * section. It is bound to the shared RemoveWorkspace trigger with direct shortcuts disabled.
 */
package com.jetbrains.toolbox.platform.workspace.ui.actions.impl

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.CommonTrigger
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.workspace.requests.RemoveWorkspaceRequest
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceActionTags
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceActions
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceDataKeys

import fleet.kernel.change

import kotlinx.coroutines.launch

fun removeWorkspace(): Action = buildAction(WorkspaceActions.Remove, trl("Remove workspace")) {
  shortcutBuilder {
    bind(CommonTrigger.RemoveWorkspace)
    disableDirectShortcuts()
  }

  val workspace = required(WorkspaceDataKeys.Workspace)

  tags(WorkspaceActionTags.Default)

  callback {
    coroutineScope.launch {
      // The callback does not delete anything itself; it records a RemoveWorkspaceRequest for the
      // workspace ID inside a kernel change block.
      change {
        RemoveWorkspaceRequest.new(workspace.value.id)
      }
    }
  }
}
