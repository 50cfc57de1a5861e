/*
 * Builds a Koin module, not created at start, that wires the workspace UI into the app. It adds a
 * "projects" widget section after "tools", registers the workspaces content entity type with its
 * renderer, binds the show-in-file-manager and remove actions, and starts a worker that adds the
 * kitchen sink tab.
 */
package com.jetbrains.toolbox.platform.workspace.ui

import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.actions.action
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceActions
import com.jetbrains.toolbox.platform.workspace.ui.actions.impl.removeWorkspace
import com.jetbrains.toolbox.platform.workspace.ui.actions.impl.showWorkspaceInFileManager
import com.jetbrains.toolbox.platform.workspace.ui.widget.ProjectsSectionRenderer
import com.jetbrains.toolbox.ui.koin.widgetSection
import com.jetbrains.toolbox.ui.rhizome.EntityRenderer
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionOrder
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val workspaceUiModule = module(createdAtStart = false) {
  widgetSection(
    id = SectionId("projects"),
    order = WidgetSectionOrder.After(SectionId("tools")),
    title = trl( "Projects"),
    hasContent = asValuesFlow(query { WorkspaceEntity.all().isNotEmpty() }),
    renderer = { ProjectsSectionRenderer() }
  )

  // The entity type is registered under its companion's type
  single<EntityType<*>>(qualifier = TypeQualifier(WorkspacesContentEntity.Companion::class)) {
    WorkspacesContentEntity
  }
  // Keyed by the entity class itself, while the entity type above is keyed by its companion class.
  single<EntityRenderer<*>>(qualifier = TypeQualifier(WorkspacesContentEntity::class)) {
    WorkspacesRenderer()
  }

  action(action = WorkspaceActions.ShowInFileManager) {
    // The OS integration manager is resolved from Koin when the action is built.
    showWorkspaceInFileManager(get<OSIntegrationManager>())
  }

  action(action = WorkspaceActions.Remove) {
    removeWorkspace()
  }

  // The worker's coroutine scope runs the tab registration as a launched job.
  worker("workspacesUiCoroutines") {
    registerKitchenSinkTab()
  }
}
