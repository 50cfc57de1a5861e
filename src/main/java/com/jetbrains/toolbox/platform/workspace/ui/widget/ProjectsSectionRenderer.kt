/*
 * Renders the projects section of a widget: the public renderer only forwards to the
 * ProjectsSection extension on its scope. That extension lists the sorted workspaces, or shows an
 * empty section when there are none. The empty section's message and button depend on whether any
 * ToolOrderEntity exists. Both states give the header an action that opens recents. Each action
 * callback resolves the action's presentation in the current action context when composed, and
 * runs it only if that presentation is enabled.
 */
package com.jetbrains.toolbox.platform.workspace.ui.widget

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.ActionId
import com.jetbrains.toolbox.platform.actions.ActionPerform
import com.jetbrains.toolbox.platform.actions.ActionPerformer
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolOrderEntity
import com.jetbrains.toolbox.platform.workspace.ui.Workspace
import com.jetbrains.toolbox.platform.workspace.ui.sortedWorkspaces
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.widget.components.WidgetEmptySection
import com.jetbrains.toolbox.ui.widget.components.WidgetSectionItem
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionHeaderScope
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRenderer
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRendererScope

/**
 * Holds no state; the data comes from composition locals and entity queries inside
 * ProjectsSection.
 */
public class ProjectsSectionRenderer public constructor() : WidgetSectionRenderer {
    @Composable
    public override fun render(scope: WidgetSectionRendererScope) {
        scope.ProjectsSection()
    }
}

@Composable
internal fun WidgetSectionRendererScope.ProjectsSection(modifier: Modifier = Modifier) {
    // Remembered before the branch, so the header in both the filled and the empty state gets the
    // same callback.
    val openRecentsCallback: () -> Unit = rememberActionCallback(UIActions.navigateToRecents)
    val workspaces = sortedWorkspaces()
    if (workspaces.isNotEmpty()) {
        WidgetSectionItem(this@ProjectsSection.sectionId, modifier) {
            header(this@ProjectsSection.sectionId, openRecentsCallback) { projectsTitle() }
            // Each item is keyed by its workspace id, so a workspace with id 7 gets the key
            // "workspace-7".
            items(workspaces, { "workspace-${it.id}" }) { workspace, modifier ->
                Workspace(workspace, modifier = modifier)
            }
        }
    } else {
        WidgetEmptySection(this@ProjectsSection.sectionId, modifier) {
            header(this@ProjectsSection.sectionId, openRecentsCallback) { projectsTitle() }
            // Both call-to-action buttons below open the tools view; only their label and the
            // description text differ.
            val openToolsCallback: () -> Unit = rememberActionCallback(UIActions.navigateToTools)
            val i18n = LocalI18n.current
            // Without any installed tools the user is pointed to the available ones instead
            if (ToolOrderEntity.all().isEmpty()) {
                description(i18n.tr("No projects yet. Install a tool to create a project."))
                cta(trl("View available tools")) { openToolsCallback() }
            } else {
                description(i18n.tr("No projects yet. Open a tool to create a project."))
                cta(trl("View installed tools")) { openToolsCallback() }
            }
        }
    }
}

private fun WidgetSectionHeaderScope.projectsTitle() {
    title { Text(LocalI18n.current.tr("Projects")) }
}

// Returns a callback that performs the action only if it is enabled in the current context
@Composable
private fun rememberActionCallback(actionId: ActionId): () -> Unit {
    val context = LocalActionContext.current
    val actionScope = LocalActionScope.current
    // Null when no ActionEntity has this id or the action presents nothing; the callback then does
    // nothing, because null is never ActionPerform.Enabled.
    val perform = ActionEntity.byId(actionId)?.action?.present(context)
    // Keyed on all three inputs, so a change in presentation, scope or context builds a new lambda
    // instead of keeping a stale one.
    return remember(perform, actionScope, context) {
        {
            if (perform is ActionPerform.Enabled) {
                ActionPerformer.Default.perform(perform, actionScope, context)
            }
        }
    }
}
