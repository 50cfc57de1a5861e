package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CommandLineResult
import com.jetbrains.toolbox.integration.OSIntegrationManager
import javax.swing.JOptionPane
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.Koin

/** The small container the agent window needs: OS integration and the application scope. */
internal fun createKoinWhenAgentRunning(
  commandLine: CommandLine,
  bootstrapDependencies: ToolboxApplicationBootstrapDependencies,
): Koin = ToolboxContainerCreator.createToolboxInstallModeContainer(bootstrapDependencies.module, commandLine)

/**
 * Asks whether to stop the running agent; on yes it stops the agent and starts the app again. The
 * coroutine ends cancelled once the window is closed, which quits this process with the result
 * forwarded from the agent.
 */
internal suspend fun showRunningAgentWindowInBackground(
  agentPid: Long,
  osIntegrationManager: OSIntegrationManager,
  commandLineResult: CommandLineResult,
) {
  val answer = withContext(Dispatchers.Swing) {
    JOptionPane.showConfirmDialog(
      null,
      "The agent (pid: $agentPid) is running. It has to be stopped before the app starts.\nStop the agent and start the app?",
      "The agent is running",
      JOptionPane.OK_CANCEL_OPTION,
      JOptionPane.WARNING_MESSAGE,
    )
  }
  if (answer == JOptionPane.OK_OPTION && ToolboxEntry.killAgentWithMessages(agentPid)) {
    ToolboxEntry.restartToolboxAppWithMessages(osIntegrationManager)
  }
  throw CancellationException("The agent window is closed (result ${commandLineResult.result})")
}

/** @return true when the process ended within 10 seconds of the termination request */
internal suspend fun awaitFinishedNormally(handle: ProcessHandle): Boolean =
  withTimeoutOrNull(10.seconds) { handle.onExit().await() } != null

/** @return true when the process ended within 5 seconds of being killed */
internal suspend fun awaitFinishedForcibly(handle: ProcessHandle): Boolean =
  withTimeoutOrNull(5.seconds) { handle.onExit().await() } != null
