/*
 * Backs a confirmation prompt for installing one tool build by exposing its name, version, icon
 * and download size. Both actions close the prompt. install() routes a build of the Toolbox
 * application itself to an update on the toolbox channel and installs any other build directly.
 * cancel() only resets the modal state.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class InstallToolViewModel(
    private val toolBuild: ToolBuild,
    private val uiGlobalState: UIGlobalState,
    private val toolManager: ToolManager,
) {
    /**
     * Read once at construction, unlike the getters below, which read the build on every access.
     */
    val downloadSize: Long = toolBuild.build.downloadSize
    val toolName: String
        get() = toolBuild.tool.name
    val toolVersion: String
        get() = toolBuild.version.name
    val icon: ImageData?
        get() = toolBuild.version.icon


    fun install() {
        Logger.info("Accepted installation of $toolBuild")
        resetGlobalState()
        if (toolBuild.tool.applicationType == WellKnownApplications.toolbox) {
            toolManager.updateTo(WellKnownChannelId.toolbox, toolBuild)
        } else {
            toolManager.install(toolBuild)
        }
    }

    fun cancel() {
        resetGlobalState()
    }

    /**
     * Only a FeedjetItem modal becomes Normal; any other state is kept unchanged.
     */
    private fun resetGlobalState() = uiGlobalState.state.update {
        when (it) {
            is UIModalState.FeedjetItem -> UIModalState.Normal
            else -> it
        }
    }
}
