/*
 * Shows all workspace entities as a list with collapsible sections, newest first, or a centred
 * message when there are none. sortedWorkspaces reads every WorkspaceEntity and orders it by
 * lastModified descending, with ties broken by title. KitchenWorkspaces uses that order, counts
 * open methods and workspace-method associations, and puts a summary row ahead of one row per
 * workspace.
 */
package com.jetbrains.toolbox.platform.workspace.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.app.workspaces.open.OpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.WorkspaceOpenMethodEntity
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.list.ListItem
import com.jetbrains.toolbox.ui.components.list.ListWithCollapsibleSections

/**
 * If two workspaces share the same lastModified, title order decides, so "Alpha" comes before
 * "Beta".
 */
@Composable
fun sortedWorkspaces(): List<WorkspaceEntity> =
    WorkspaceEntity.all()
        .sortedWith(
            compareByDescending<WorkspaceEntity> { it.lastModified }
                .thenBy { it.title }
        )

@Composable
fun KitchenWorkspaces(modifier: Modifier = Modifier) {
    val i18n = localI18n.current
    val workspaces = sortedWorkspaces()
    // Both counts cover every open-method and association entity, not only those tied to the
    // listed workspaces.
    val openMethodsCount = OpenMethodEntity.all().size
    val methodAssociationsCount = WorkspaceOpenMethodEntity.all().size


    if (workspaces.isEmpty()) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(i18n.tr("No workspaces found"))
        }
    } else {
        Box(modifier, contentAlignment = Alignment.TopStart) {
            // The summary row is keyed "info". Each workspace row is keyed by its id value and
            // gets its row modifier through the content lambda.
            ListWithCollapsibleSections(
                listOf(
                    ListItem(
                        "info",
                        false,
                        content = {
                            Text("Total: ${workspaces.size}, methods=$openMethodsCount, associations=$methodAssociationsCount",
                                Modifier.padding(horizontal = 2.unit, vertical = 1.unit)
                            )
                        }
                    )
                ) + workspaces.map { workspace ->
                    ListItem(
                        workspace.id.value.toString(),
                        content = {
                            Workspace(workspace, modifier = it)
                        }
                    )
                }
            )
        }
    }
}
