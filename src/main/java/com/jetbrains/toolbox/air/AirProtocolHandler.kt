/*
 * Handles links whose host is "air" and which carry a version parameter: it makes sure that Air
 * build is installed, then opens the link with it. handle first waits for any running install of
 * that build, then uses an installed build whose channel is Idle, or else installs one through
 * tryInstall. Waiting means collecting the counterpart model flow until the channel's state is
 * Idle or Terminal. The link then goes to the status manager, or to the launcher if the status
 * manager does not take it.
 */
package com.jetbrains.toolbox.air

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import org.tinylog.kotlin.Logger
import java.net.URI

class AirProtocolHandler(
    private val toolLauncher: ToolLauncher,
    private val toolCounterpartManager: ToolCounterpartManager,
    private val airManager: AirManager,
    private val airStatusManager: AirStatusManager,
    private val notifications: Notifications,
    private val windowManager: WindowManager,
    private val urlHandler: UrlHandler,
    private val i18n: I18n
) : ProtocolHandler {
    override val impliesUiMode: Boolean
        get() = true

    /**
     * Only links with host air and a version parameter are accepted, so a link with host air but
     * no version is declined here.
     */
    override suspend fun canHandle(uri: URI): Boolean {
        if (uri.host != "air") return false
        val query = uri.parseQuery()
        return query["version"] != null
    }

    override suspend fun handle(uri: URI) {
        val query = uri.parseQuery()
        val buildNumber = query["version"]?.let { BuildNumber(it) } ?: run {
            Logger.info("Air build number is not present in the link, can't start Air")
            return
        }
        val airVersion = ToolCounterpart.Air(buildNumber)
        // If the build is not known yet but an install of it is already in progress, the window is
        // shown and this suspends until that channel settles, so a second install is not started.
        if (toolCounterpartManager.findTool(airVersion) == null) {
            val installingId = airManager.getInstalling(buildNumber)
            if (installingId != null) {
                windowManager.showWindow()
                // Wait until the pending installation settles
                toolCounterpartManager.model
                    .takeWhile { it[installingId] !is ChannelState.Idle && it[installingId] !is ChannelState.Terminal }
                    .collect()
            }
        }
        // A found tool counts only when its channel is Idle; a Terminal or busy channel falls
        // through to tryInstall.
        val existingToolId: ChannelId? = toolCounterpartManager.findTool(airVersion)
            ?.takeIf { toolCounterpartManager.model.value[it] is ChannelState.Idle }
        Logger.info("Air build $buildNumber is ${if (existingToolId == null) "not " else ""}found")
        val toolId = existingToolId ?: tryInstall(buildNumber)
        toolId?.let {
            startAirIfRequired(it, uri)
        }
    }

    /**
     * Returns a channel id only when the install ends Idle. When other Air builds exist but not
     * this one, it shows an error and returns null. When no builds exist at all, it opens a web
     * page and returns null.
     */
    private suspend fun tryInstall(buildNumber: BuildNumber): ChannelId? {
        Logger.info("Air build $buildNumber is not found, installing")
        val airVersion = ToolCounterpart.Air(buildNumber)

        val existingBuild = toolCounterpartManager.getToolBuild(airVersion)
        val toolId = if (existingBuild != null) {
            windowManager.showWindow()
            val channelInstall = toolCounterpartManager.install(airVersion)
            // Old builds are removed once install returns, then this waits for the new channel to
            // settle.
            channelInstall?.second.also { channelId ->
                airManager.removeOldBuilds(buildNumber)
                toolCounterpartManager.model
                    .takeWhile { it[channelId] !is ChannelState.Idle && it[channelId] !is ChannelState.Terminal }
                    .collect()
            }?.takeIf { toolCounterpartManager.model.value[it] is ChannelState.Idle }
        } else if (airManager.isAnyBuildExists()) {
            if (airManager.isAnyLocalBuildExists()) {
                Logger.info("Air builds were found locally")
            }
            if (airManager.isAnyRemoteBuildExists()) {
                Logger.info("Air builds were found in remote feed")
            }
            notifications.showErrorMessage(i18n.tr("Cannot find Air {{versionNumber}}", "versionNumber" to buildNumber.value))
            null
        } else {
            urlHandler.openUrl("https://shortlinks.example/air?from=toolbox-link")
            Logger.info("No Air builds exist locally or remote, version: $buildNumber")
            null
        }
        return toolId
    }

    /**
     * If openUri returns true, the launch is skipped; otherwise the tool starts with the full link
     * as its argument.
     */
    private suspend fun startAirIfRequired(existingToolId: ChannelId, uri: URI) {
        if (airStatusManager.openUri(uri)) {
            return
        }
        toolLauncher.launchTool(
            existingToolId,
            uri.toString()
        )
    }
}
