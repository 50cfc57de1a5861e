/*
 * Renders a workspaces content entity in Compose by showing the Workspaces composable, since the
 * entity carries no data of its own.
 */
package com.jetbrains.toolbox.ui.workspace

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.rhizome.EntityRenderer

class WorkspacesRenderer :
  EntityRenderer<WorkspacesContentEntity> {
  @Composable
  override fun render(entity: WorkspacesContentEntity, modifier: Modifier) {
    Workspaces()
  }
}
