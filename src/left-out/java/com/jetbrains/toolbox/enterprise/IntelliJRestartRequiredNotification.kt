/*
 * Offers an IDE a restart prompt and, if the user accepts, finishes the update by relaunching the
 * tool. toApiNotification produces what is sent to the "restart-notification" endpoint, and handle
 * processes the IDE's answer. On acceptance, handle records a statistics event, waits for the
 * IDE's process to exit, then launches the tool instance.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.datamodel.IntelliJApiNotification
import com.jetbrains.toolbox.datamodel.IntelliJNotificationApiResponse
import com.jetbrains.toolbox.datamodel.NotificationPayload
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotification
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlin.time.Duration.Companion.seconds
import org.tinylog.kotlin.Logger

class IntelliJRestartRequiredNotification(
  override val toolInstance: ToolInstance,
  private val payload: NotificationPayload,
  private val processLauncher: ProcessLauncher,
  private val processes: Processes,
  private val statisticsManager: StatisticsManager
) : IntelliJNotification {
  override val apiPath: String
    get() = "restart-notification"

  /**
   * Combines a fixed build label with the installed tool's version name and the payload given at
   * construction.
   */
  override fun toApiNotification(): IntelliJApiNotification =
    IntelliJApiNotification(
      BuildNumber("Toolbox Enterprise"),
      toolInstance.tool.versionName,
      payload
    )

  override fun handle(response: IntelliJNotificationApiResponse) {
    // Any status other than exactly "accepted" counts as a decline, so nothing is recorded or
    // launched.
    if (response.status != "accepted") {
      Logger.info("Restart of ${toolInstance.channel.installationDirectory} declined from IDE")
      return
    }

    statisticsManager.logger.logVararg(Fus.Counters.IdeIntegration.notification) {
      action = "restart"
      tool = toolInstance.tool.toolId
      // The target build is left null because only the current build number is known here.
      from = toolInstance.tool.buildNumber
      to = null
    }

    Logger.info("Waiting for ${response.pid} to exit and finishing update for ${toolInstance.channel.installationDirectory}")
    // Blocks for at most 10 seconds on the pid the IDE reported, so the launch below starts once
    // that process has exited or the wait has run out.
    processes.waitForPid(Pid(response.pid), 10.seconds, false)

    processLauncher.launch(ToolParameters.of(toolInstance))
  }

}
