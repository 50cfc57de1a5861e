/*
 * Tags that group workspace actions into open-with variants and default menu entries.
 */
package com.jetbrains.toolbox.platform.workspace.ui.actions

import com.jetbrains.toolbox.platform.actions.ActionTag

object WorkspaceActionTags {
  val OpenWith = ActionTag("workspace.open-with")

  val Default = ActionTag("workspace.default")
}
