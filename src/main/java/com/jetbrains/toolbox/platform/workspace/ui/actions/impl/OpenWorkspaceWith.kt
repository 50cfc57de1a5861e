/*
 * Builds an action that opens a workspace with one specific open method, tagged OpenWith. Its ID
 * is derived from the method ID. On each dynamic evaluation it hides itself unless the workspace
 * in context has that method recorded. Its callback then opens the workspace in a coroutine.
 */
package com.jetbrains.toolbox.platform.workspace.ui.actions.impl

import com.jetbrains.app.workspaces.open.OpenMethodEntity
import com.jetbrains.app.workspaces.open.OpenMethodId
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.ActionId
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.workspace.WorkspaceOpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceActionTags
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceDataKeys

import kotlinx.coroutines.launch

/**
 * The ID is the method ID's string form appended to the workspace.open-with. prefix.
 */
fun OpenMethodId.toActionId(): ActionId = ActionId("workspace.open-with.${this}")

fun openWorkspaceWith(
  methodId: OpenMethodId,
  icon: ImageId?,
  name: LocalizableString,
): Action = buildAction(methodId.toActionId(), name, icon) {
  tags(WorkspaceActionTags.OpenWith)

  val workspace = required(WorkspaceDataKeys.Workspace)

  dynamic {
    setHidden(!WorkspaceOpenMethodEntity.exists(workspace.value.id, methodId))

    callback {
      coroutineScope.launch {
        // If no method entity matches the ID, the safe call makes the launch do nothing.
        OpenMethodEntity.findById(methodId)?.open(workspace.value)
      }
    }
  }
}
