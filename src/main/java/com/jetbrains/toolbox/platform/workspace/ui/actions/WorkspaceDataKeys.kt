/*
 * Context key for the WorkspaceEntity; every workspace action here declares it as required input.
 */
package com.jetbrains.toolbox.platform.workspace.ui.actions

import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.toolbox.platform.actions.context.DataKey
import com.jetbrains.toolbox.platform.actions.context.dataKey

object WorkspaceDataKeys {
  val Workspace: DataKey<WorkspaceEntity> = dataKey("workspace")
}
