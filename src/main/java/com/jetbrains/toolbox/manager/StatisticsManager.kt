package com.jetbrains.toolbox.manager

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.fus.FusEnums

/**
 * Usage statistics: [logger] records the counters; the other members record the events that
 * screens report by name.
 */
interface StatisticsManager {
  val logger: FeatureUsageLogger

  /**
   * Runs [openTool] and records the launch as coming from [defaultEventSource]; [onToolLaunched]
   * runs once the tool is started.
   */
  suspend fun openTool(
    defaultEventSource: FusEnums.UIGenerator,
    toolType: FusEnums.ToolType,
    openTool: suspend () -> Unit,
    onToolLaunched: () -> Unit,
  )

  fun mainMenuItemClicked(item: FusEnums.MainMenuItems)

  fun projectOpenedFromRecents(windowId: String?)

  fun sendUIButtonClicked(generator: FusEnums.UIGenerator, element: FusEnums.UIElement)

  suspend fun openEventLog()

  suspend fun forcedDumpJBAnalytics()

  /** Runs [collect] soon and then periodically, to record a state that has no change events. */
  fun scheduleStateCollectionTask(collect: suspend () -> Unit)
}
