/*
 * Snapshot of one installed tool's welcome screen: its name, version and icon, any update or
 * downgrade on offer, the update flags, and its file-system projects.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.tools.model.ToolUpdate

data class WelcomeScreenViewState(
  val toolName: String,
  val toolVersion: String,
  val icon: ImageId?,
  val toolUpdate: ToolUpdate?,
  val toolDowngrade: ToolUpdate.Full?,
  val canBeUpdated: Boolean,
  private val canUpdateBeSkipped: Boolean,
  val projects: List<FileSystemProject>,
)
