/*
 * Handles the user's answer to a modal prompt to install one tool build. Both install and cancel
 * first clear a FeedjetItem modal from the global UI state. Install then updates the toolbox
 * channel when the build is the toolbox application itself, and installs the build as a tool
 * otherwise.
 */
package com.jetbrains.toolbox.viewmodel.tools.local

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class LocalInstallToolViewModel(
  private val toolBuild: ToolBuild,
  private val uiGlobalState: UIGlobalState,
  private val toolManager: ToolManager) {
  val downloadSize = toolBuild.build.downloadSize
  val toolName: String
    get() = toolBuild.tool.name
  val toolVersion: String
    get() = toolBuild.version.name
  val icon: ImageData?
    get() = toolBuild.version.icon

  fun install() {
    Logger.info("Accepted installation of $toolBuild")

    resetGlobalState()

    // The toolbox application is updated on its well-known channel instead of being installed as a
    // separate tool.
    if (toolBuild.tool.applicationType == WellKnownApplications.toolbox) {
      toolManager.updateTo(WellKnownChannelId.toolbox, toolBuild)
    }
    else {
      toolManager.install(toolBuild)
    }
  }

  fun cancel() {
    resetGlobalState()
  }

  fun resetGlobalState() {
    // Only a FeedjetItem modal is reset to Normal. Any other modal state is left as it is.
    uiGlobalState.state.update { oldState ->
      if (oldState is UIModalState.FeedjetItem) {
        UIModalState.Normal
      }
      else {
        oldState
      }
    }
  }
}
