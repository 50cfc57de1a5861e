package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow

/**
 * The welcome page of one installed IDE: its projects and the IDE's own start dialogs.
 */
interface WelcomeScreenModel {
  /**
   * Null while the tool is unknown or not installed.
   */
  val state: StateFlow<WelcomeScreenViewState?>
  fun createProject()
  fun openProject()
  fun cloneFromVcs()
  fun customizeIde()
  fun plugins()
  fun learn()
  fun settings()
  fun whatsNew()
  fun otherVersions()
  fun update()
  fun skipUpdate()
  fun downgrade()
  fun uninstall()
  fun launchProject(id: ProjectId)
}
