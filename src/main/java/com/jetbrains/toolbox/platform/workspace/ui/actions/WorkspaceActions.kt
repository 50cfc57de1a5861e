/*
 * Stable identifiers for the remove and show-in-file-manager workspace actions, passed to
 * buildAction.
 */
package com.jetbrains.toolbox.platform.workspace.ui.actions

import com.jetbrains.toolbox.platform.actions.ActionId

object WorkspaceActions {
  val Remove = ActionId("workspace.remove")

  val ShowInFileManager = ActionId("workspace.show-in-file-manager")
}
