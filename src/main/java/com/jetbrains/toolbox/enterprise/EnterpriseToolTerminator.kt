package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolTerminator
import kotlin.time.Clock
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

/**
 * Asks a running IDE to close before the organisation's changes are applied to it. A tool that is not running
 * passes at once; a running one passes when it agrees and has exited within a minute.
 */
class EnterpriseToolTerminator internal constructor(
  private val enterpriseIntelliJToolRestarter: EnterpriseIntelliJToolRestarter,
  private val toolRunningStatusChecker: ToolRunningStatusChecker,
  private val clock: Clock,
  private val updates: EnterpriseToolUpdates,
) : ToolTerminator {
  override suspend fun terminate(toolInstance: ToolInstance): Boolean {
    if (!toolRunningStatusChecker.isRunning(toolInstance)) return true
    if (!enterpriseIntelliJToolRestarter.canProceed(toolInstance, updates).canProceed) return false
    val deadline = clock.now() + 60.seconds
    while (toolRunningStatusChecker.isRunning(toolInstance)) {
      if (clock.now() > deadline) return false
      delay(500.milliseconds)
    }
    return true
  }

  override fun isTerminationPurposeEqual(other: ToolTerminator): Boolean =
    other is EnterpriseToolTerminator && other.updates == updates
}
