/*
 * Asks a running IntelliJ-based tool how it reacts to pending enterprise updates, then skips the
 * update work, runs it, or runs it and relaunches the tool. canProceed first tries the
 * station-comms notification and falls back to the older notification when that protocol is
 * unsupported. A Closed reply makes it wait up to ten seconds for the process to exit.
 * runWithToolRelaunchingIfNeeded turns the resulting ProceedResponse into whether the block runs
 * and whether the tool is launched again afterwards.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlin.time.Duration.Companion.seconds
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Decides whether the tool should be closed and relaunched based on the response of the tool to the restart notification.
 */
@VisibleForTesting
class EnterpriseIntelliJToolRestarter(
    private val enterpriseIntelliJToolRestartNotifier: EnterpriseIntelliJToolRestartNotifier,
    private val processes: ProcessRunner,
    private val processLauncher: ProcessLauncher
) {
    /**
     * Returns fallback without calling block when the tool skipped the restart or did not exit in
     * time. Otherwise it returns block's result and relaunches the tool only if it had closed
     * itself.
     */
    suspend fun <T> runWithToolRelaunchingIfNeeded(
        toolInstance: ToolInstance,
        updates: EnterpriseToolUpdates,
        fallback: T,
        block: suspend () -> T
    ): T {
        val (canProceed, shouldRelaunchTool) = canProceed(toolInstance, updates)

        if (!canProceed) {
            Logger.info("Can't run execution block due to the running IDE (${toolInstance.channel.displayNameWithVersion(toolInstance.tool)})")
            return fallback
        }

        val result = block()

        if (shouldRelaunchTool) {
            Logger.info("Restarting ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
            // Runs only after block returns, so an exception from block leaves the closed tool
            // unlaunched.
            processLauncher.launch(ToolParameters.of(toolInstance))
        }

        return result
    }

    @VisibleForTesting
    suspend fun canProceed(toolInstance: ToolInstance, updates: EnterpriseToolUpdates): ProceedResponse {
        // A ProtocolNotSupported reply from station comms is discarded and the older notification
        // is sent instead; any other reply is used as is.
        val intelliJToolResponse =
            enterpriseIntelliJToolRestartNotifier.notifyOfRestartNecessityViaStationComms(
                toolInstance,
                updates
            ).takeIf { it != EnterpriseIntelliJToolRestartNotifier.IntelliJToolResponse.ProtocolNotSupported }
            ?: enterpriseIntelliJToolRestartNotifier.notifyOfRestartNecessity(toolInstance, updates)

        Logger.info {
            "Tool ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} response to restart notification: $intelliJToolResponse."
        }

        if (intelliJToolResponse.isSkipped) {
            return ProceedResponse(canProceed = false, shouldRelaunchTool = false)
        }

        if (intelliJToolResponse.isClosed) {
            val closedToolPid =
                (intelliJToolResponse as EnterpriseIntelliJToolRestartNotifier.IntelliJToolResponse.Closed).pid
            Logger.info("Waiting for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} with PID=$closedToolPid to exit")
            try {
                // Any exception while waiting up to ten seconds for the PID is treated as the tool
                // still running, which stops the update work.
                processes.waitForPid(Pid(closedToolPid), 10.seconds, false)
            } catch (e: Exception) {
                Logger.warn("${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} with PID=$closedToolPid" +
                            " is still running. We are not proceeding with TBE plugins installation")
                return ProceedResponse(canProceed = false, shouldRelaunchTool = false)
            }
        }

        // Reached only when the reply was not skipped and any closed tool has exited. A reply that
        // is neither skipped nor closed proceeds with shouldRelaunchTool false.
        return ProceedResponse(canProceed = true, shouldRelaunchTool = intelliJToolResponse.isClosed)
    }

    @VisibleForTesting
    data class ProceedResponse(val canProceed: Boolean, val shouldRelaunchTool: Boolean)
}
