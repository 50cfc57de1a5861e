/*
 * Builds the welcome-screen view state for one tool channel and forwards the screen's button
 * actions to the helper or the project manager. The state flow merges the tool manager's
 * per-channel map with the project manager's state. It yields null when the channel is absent or
 * its tool is not installed. Otherwise it yields the tool's name, version, icon, change options
 * and projects. Dialog requests and project launches run as coroutines on the injected scope, so
 * these methods return without waiting.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper.WelcomeScreenDialog
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class WelcomeScreenModelImpl internal constructor(
  private val channelId: ChannelId,
  private val toolManager: ToolManager,
  private val projectManager: ProjectManager,
  private val helper: ToolWelcomeScreenHelper,
  private val coroutineScope: CoroutineScope,
) : WelcomeScreenModel {

  /**
   * The lambda receives the current tool-manager and project-manager values together; a null
   * result means there is no installed tool to show for this channel.
   */
  override val state: StateFlow<WelcomeScreenViewState?>  = toolManager.model.combineStates(projectManager.state) { toolManagerModel, projectManagerModel ->
    val channelState = toolManagerModel[channelId]
    if (channelState == null) {
      Logger.warn("Couldn't find meta for $channelId")
      return@combineStates null
    }

    val tool = channelState.tool as? InstalledTool
    if (tool == null) {
      Logger.warn("Tool in $channelId is not installed yet")
      return@combineStates null
    }

    val changeOptions = channelState.changeOptions

    // Only an Idle channel whose change options are ready to apply counts as updatable, while an
    // UpdatePending channel may still skip its update but not apply it.
    val canBeUpdated = channelState is ChannelState.Idle && channelState.changeOptions.isReadyToApply
    val canUpdateBeSkipped = channelState is ChannelState.Idle || channelState is ChannelState.UpdatePending

    // Finds the first InstalledToolOpenProject launch method, across all projects, that targets
    // this channel; its id then identifies which projects this tool can open.
    val projectAccessOptions = projectManagerModel.toolActionsPerProject.values.flatten().map { it.launchMethod }
      .filterIsInstance<InstalledToolOpenProject>()
      .filter { it.channelId == channelId }.firstOrNull()

    // Keeps every project that has a launch method with that id; when no such method exists, the
    // list is empty and no projects are shown.
    val projectIds = projectAccessOptions
      ?.let { foundOpenProject ->
        projectManagerModel.toolActionsPerProject.mapNotNull { (projectId, launchMethods) ->
          if (launchMethods.any { it.launchMethod.id == foundOpenProject.id }) {
            projectId
          } else null
        }
      }.orEmpty()

    // Only file-system projects from that set are listed, most recently modified first.
    val projects = projectManagerModel.projects
      .filterIsInstance<FileSystemProject>()
      .filter { it.id in projectIds }
      .sortedByDescending { it.lastModified }

    WelcomeScreenViewState(
      toolName = tool.toolName,
      toolVersion = tool.versionName,
      icon = tool.icon,
      toolUpdate = changeOptions?.update,
      toolDowngrade = changeOptions?.downgrade,
      canBeUpdated = canBeUpdated,
      canUpdateBeSkipped = canUpdateBeSkipped,
      projects = projects
    )
  }

  /**
   * The dialog request runs on the scope, and any Throwable it raises is logged with the channel
   * and dialog rather than reaching the caller.
   */
  private fun showDialog(dialog: WelcomeScreenDialog) {
    coroutineScope.launch {
      try {
        helper.showWelcomeScreenDialog(channelId, dialog)
      } catch (t: Throwable) {
        Logger.error(t, "Unable to launch tool (channelId=$channelId) for welcome screen dialog $dialog")
      }
    }
  }

  override fun createProject() {
    showDialog(WelcomeScreenDialog.NewProject)
  }

  override fun openProject() {
    showDialog(WelcomeScreenDialog.OpenProject)
  }

  override fun cloneFromVcs() {
    showDialog(WelcomeScreenDialog.VcsCheckout)
  }

  override fun customizeIde() {
    // Not implemented
  }

  override fun plugins() {
    showDialog(WelcomeScreenDialog.Plugins)
  }

  override fun learn() {
    // Not implemented
  }

  override fun settings() {
    showDialog(WelcomeScreenDialog.Settings)
  }

  override fun whatsNew() {
    // Not implemented
  }

  override fun otherVersions() {
    // Not implemented
  }

  override fun update() {
    // Not implemented
  }

  override fun skipUpdate() {
    // Not implemented
  }

  override fun downgrade() {
    // Not implemented
  }

  override fun uninstall() {
    // Not implemented
  }

  override fun launchProject(id: ProjectId) {
    coroutineScope.launch {
      // Reads the project state when the coroutine runs; an unknown id ends it without launching
      // anything.
      val projectManagerModel = projectManager.state.value
      val project = projectManagerModel.get(id) ?: return@launch
      // Launches with the first of the project's sorted launch methods
      projectManager.launch(project, projectManagerModel.sortedLaunchMethods(project.id).first())
    }
  }
}
