/*
 * Shows every stored workspace as a recent-project row. Workspaces reads all Workspace entities,
 * sorts them, and turns each into a RecentProjectsState.Project through toViewState. All rows
 * share one RecentsViewModel object, built once per composition. Its hide action deletes the
 * matching workspace inside a change block. Its launch action posts a short notification naming
 * the project id, and both actions start coroutines on the rhizome-aware UI scope.
 */
package com.jetbrains.toolbox.ui.workspace

import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import com.jetbrains.toolbox.platform.workspace.Workspace
import com.jetbrains.toolbox.platform.workspace.WorkspaceId
import com.jetbrains.toolbox.platform.workspace.WorkspaceRootEntity
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.rhizome.ui.localRhizomeContext
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.ui.components.layout.defaultGatewayMiddleItemContentPadding
import com.jetbrains.toolbox.ui.views.RecentProject
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectImageIconData
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

import fleet.kernel.change

import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.flow.StateFlow

import org.jetbrains.crystal.layout.V

@Composable
fun Workspaces() {
  // the view model's coroutines run with the rhizome context added to the composition scope
  val scope = rememberCoroutineScope()
  val uiScope = scope + localRhizomeContext.current
  // remember keeps one object across recompositions, so it keeps the uiScope captured in the first
  // composition.
  val fakeViewModel = remember { createFakeViewModel(uiScope) }

  val byLastModified = compareByDescending<Workspace> { it.lastModified }
  // Newest lastModified comes first, and ties fall back to title in ascending order, so two
  // workspaces with equal timestamps titled "b" and "a" appear as "a", "b".
  val workspaces = Workspace.all().toList().sortedWith(byLastModified.thenBy { it.title })
  // With no workspaces, only a placeholder text is shown instead of the counted column.
  if (workspaces.isEmpty()) {
    Text("No workspaces yet")
  } else {
    Column {
      Text("Total: ${workspaces.size}")
      V.Space(1f)
      for (workspace in workspaces) {
        RecentProject(
          fakeViewModel,
          workspace.toViewState(),
          defaultGatewayMiddleItemContentPadding,
          {},
          Modifier,
        )
      }
    }
  }
}

fun Workspace.toViewState(): RecentProjectsState.Project {
  // Every root path of the workspace is joined with joinToString's default ", " separator, and a
  // workspace with no roots gets an empty string. The same string also feeds the avatar fallback
  // below.
  val location = WorkspaceRootEntity.findByWorkspace(this).joinToString { it.path.toString() }
  return RecentProjectsState.Project(
    ProjectId(id.value.toString()),
    title,
    location,
    false,
    null as String?,
    null as Image?,
    icon?.let { ProjectImageIconData(IconSet(it.lightImageId, it.darkImageId)) as ProjectIconData }
      ?: ProjectAvatarIconData(title, location),
    ProjectStatus.UNKNOWN,
    false,
    listOf(RecentProjectsState.Project.Action.Hide),
    emptyList(),
    null as InstalledToolViewState.ToolDescriptionViewState?,
  )
}

private fun createFakeViewModel(uiScope: CoroutineScope) =
  object : RecentsViewModel {
    override val state: StateFlow<RecentProjectsState>
      get() = TODO("Not yet implemented")

    override fun setCustomLaunchMethod(projectId: ProjectId, launchMethodId: String) = TODO("Not yet implemented")

    override fun markHidden(id: ProjectId, value: Boolean) {
      // Only value == true deletes anything. If findById returns null for the id, the change block
      // does nothing.
      uiScope.launch { change { if (value) Workspace.findById(WorkspaceId(Uuid.parse(id.value)))?.let { delete(it) } } }
    }

    override val currentlyOpening: StateFlow<List<ProjectId>>
      get() = TODO("Not yet implemented")

    override suspend fun launchProjectWithDefaultMethod(projectId: ProjectId): SafeProjectLauncher.Result {
      // The notification is posted in a separate coroutine that is not awaited.
      uiScope.launch {
        change {
          showNotification(
            NotificationCategory("workspace", notr("Launch")),
            notr("id='${projectId.value}'"),
            null,
            NotificationSeverity.Generic,
            duration = NotificationDuration.Short,
          )
        }
      }
      // Success is returned as soon as that coroutine is launched, before the notification is
      // shown.
      return SafeProjectLauncher.Result.Success
    }
  }
