/*
 * Handles links whose host is "fleet" and that carry a version query parameter, bringing up the
 * matching Fleet build. handle turns the version into a build number and, if that build is
 * mid-install, waits until its channel reaches Idle in the counterpart model. It then looks up an
 * Idle channel for the build. If there is none, tryInstall installs the build when it is known, or
 * else opens a landing page or shows an error. The link is then passed to a running Fleet through
 * the status manager, or the tool is launched with the link as its argument.
 */
package com.jetbrains.toolbox.fleet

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
import java.net.URI
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import org.tinylog.kotlin.Logger

class FleetProtocolHandler(
    private val toolLauncher: ToolLauncher,
    private val toolCounterpartManager: ToolCounterpartManager,
    private val fleetManager: FleetManager,
    private val fleetStatusManager: FleetStatusManager,
    private val notifications: Notifications,
    private val windowManager: WindowManager,
    private val urlHandler: UrlHandler,
    private val i18n: I18n
) : ProtocolHandler {
    override val impliesUiMode: Boolean = true

    /**
     * Only the host and the presence of a version parameter are checked here; the value itself is
     * not validated.
     */
    override suspend fun canHandle(uri: URI): Boolean {
        return when (uri.host) {
            "fleet" -> uri.parseQuery()["version"] != null
            else -> false
        }
    }

    override suspend fun handle(uri: URI) {
        val version = uri.parseQuery()["version"]
        val buildNumber = version?.let { BuildNumber(it) }
        if (buildNumber == null) {
            Logger.info("Fleet build number is not present in the link, can't start Fleet")
            return
        }
        val tool = ToolCounterpart.Fleet(buildNumber)
        var toolChannelId = toolCounterpartManager.findTool(tool)
        if (toolChannelId == null) {
            // While the build is still installing, the window is shown and the model flow is
            // collected until that channel is Idle, so the second lookup below can find the
            // finished channel.
            fleetManager.getInstalling(buildNumber)?.let { ci ->
                windowManager.showWindow()
                // wait until the channel being installed settles
                toolCounterpartManager.model.takeWhile { state -> state[ci] !is ChannelState.Idle }.collect()
                // let's pick up channel again
            }
        }
        // A channel counts only while its state is Idle; a channel in any other state is treated
        // as not found and leads to tryInstall.
        toolChannelId = toolCounterpartManager.findTool(tool)?.takeIf {
            toolCounterpartManager.model.value[it] is ChannelState.Idle
        }

        Logger.info("Fleet build $buildNumber is ${ if (toolChannelId==null) "not " else ""}found")
        val channelId = toolChannelId ?: tryInstall(buildNumber)
        channelId?.let { startFleetIfRequired(it, uri) }

    }

    private suspend fun tryInstall(buildNumber: BuildNumber): ChannelId? {
        Logger.info("Fleet build $buildNumber is not found, installing")

        val tool = ToolCounterpart.Fleet(buildNumber)
        val toolBuild = toolCounterpartManager.getToolBuild(tool)
        if (toolBuild != null) {
            windowManager.showWindow()
        } else {
            // Reached only when getToolBuild returned null: with no builds at all the landing page
            // opens, while the local and remote checks below only log before the error
            // notification.
            if (fleetManager.isAnyBuildExists().not()) {
                urlHandler.openUrl("https://landing.example/fleet?from=toolbox-link")
                Logger.info("No fleet builds exist locally or remote, version: $buildNumber")
                return null
            }

            if (fleetManager.isAnyLocalBuildExists()) {
                Logger.info("Fleet builds were found locally")
            }

            if (fleetManager.isAnyRemoteBuildExists()) {
                Logger.info("Fleet builds were found in remote feed")
            }

            val message = i18n.tr("Cannot find Fleet {{versionNumber}}", "versionNumber" to buildNumber.value)
            notifications.showErrorMessage(message)
            return null
        }

        val pair = toolCounterpartManager.install(tool)
        val channelId = pair?.second

        // The flow is then collected until the new channel is Idle; if install gave no channel,
        // takeWhile stops at the first emission and null is returned.
        fleetManager.removeOldBuilds(buildNumber)
        // wait until the installed channel settles
        toolCounterpartManager.model.takeWhile { state ->
            channelId != null && state[channelId] !is ChannelState.Idle
        }.collect()

        return channelId
    }

    private suspend fun startFleetIfRequired(channelId: ChannelId, uri: URI) {
        // When openUri returns true, no launch happens; otherwise this suspends until the launch
        // result completes.
        if (fleetStatusManager.openUri(uri)) return
        toolLauncher.launchTool(channelId, uri.toString()).await()
    }
}
