/*
 * Hooks the workspace list into entity rendering: it draws KitchenWorkspaces with the given
 * modifier and does not read the entity itself.
 */
package com.jetbrains.toolbox.platform.workspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.rhizome.EntityRenderer

class WorkspacesRenderer : EntityRenderer<WorkspacesContentEntity> {

    @Composable
    override fun render(entity: WorkspacesContentEntity, modifier: Modifier) {
        KitchenWorkspaces(modifier)
    }
}
