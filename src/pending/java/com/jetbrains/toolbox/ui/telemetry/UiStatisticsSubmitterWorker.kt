package com.jetbrains.toolbox.ui.telemetry

import androidx.compose.ui.unit.DpSize
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.fus.FeatureStateReporterEntity
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.sidebar.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import com.jetbrains.toolbox.ui.views.defaultSidebarWidth
import com.jetbrains.toolbox.ui.window.KnownWindowIds
import com.jetbrains.toolbox.ui.window.WindowEntity
import com.jetbrains.toolbox.ui.window.WindowStateEntity
import com.jetbrains.toolbox.window.WindowState
import fleet.kernel.change
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.filterNotNullMaybe
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class UiStatisticsSubmitterWorker(
  scope: CoroutineScope,
  private val fus: StatisticsManager,
  private val windowManager: WindowManager,
) {
  /**
   * Each collector runs in its own coroutine because every one suspends until the scope is
   * cancelled; launching them in sequence would block the later ones.
   */
  init {
    scope.launch {
      windowManager.windowState.collect {
        updateWindowState(it)
      }
    }
    scope.launch {
      reportMainWindowSize()
    }
    scope.launch {
      reportWindowEvents(arrayOf(KnownWindowIds.mainWindow, KnownWindowIds.trayWidget))
    }
    scope.launch {
      change {
        FeatureStateReporterEntity.create {
          // Registered reporter logs the current size and sidebar state; if the main window has no
          // state entity, only the sidebar is reported.
          WindowStateEntity.getOrNull(KnownWindowIds.mainWindow)?.let { reportMainWindowSize(it.size) }
          reportSideBarState()
        }
      }
    }
  }

  private fun reportSideBarState() {
    val mainSidebar = MainSidebarStateEntity.singleOrNull()
    val mode = mainSidebar?.mode ?: SidebarMode.default
    val state = when (mode) {
      SidebarMode.Hidden -> FusEnums.SidebarState.Hidden
      SidebarMode.Compact -> FusEnums.SidebarState.Compact
      SidebarMode.Full -> FusEnums.SidebarState.Full
    }
    val width = when (mode) {
      SidebarMode.Hidden, SidebarMode.Compact -> null
      // Width is only sent in Full mode and falls back to the default width when no sidebar entity
      // or width exists.
      SidebarMode.Full -> (mainSidebar?.width ?: defaultSidebarWidth).value.toInt()
    }
    fus.logger.logVararg(Fus.States.UI.mainSidebarState) {
      this.state = state
      this.width = width
    }
  }

  private suspend fun reportWindowEvents(windowIds: Array<WindowId>) {
    WindowEntity.each()
      .filter { it.id in windowIds }
      .launchOnEach { window ->
        try {
          fus.logger.log(Fus.Counters.WindowManagement.windowShownEvent, window.id.name)
          // Suspends until launchOnEach cancels this coroutine when the window leaves the query,
          // so the finally block logs the close exactly once per shown event.
          awaitCancellation()
        } finally {
          fus.logger.log(Fus.Counters.WindowManagement.windowClosedEvent, window.id.name)
        }
      }
  }

  private suspend fun reportMainWindowSize() {
    query {
      WindowStateEntity.getOrNull(KnownWindowIds.mainWindow)?.size
    }.filterNotNullMaybe()
      .asValuesFlow()
      // the current size is already reported as feature state; only changes are sent here
      .drop(1)
      .debounce(500.milliseconds)
      .distinctUntilChanged()
      .collect {
        reportMainWindowSize(it)
      }
  }

  private fun reportMainWindowSize(size: DpSize) {
    fus.logger.logVararg(Fus.States.UI.mainWindowState) {
      // Dp values are truncated before bucketing, so 1023.9 dp is counted as 1023.
      width = FusEnums.MainWindowWidthRange.of(size.width.value.toInt())
      height = FusEnums.MainWindowHeightRange.of(size.height.value.toInt())
    }
  }

  internal fun updateWindowState(state: WindowState) {
    val eventId = when (state) {
      WindowState.Shown -> Fus.Counters.Performance.windowActivated
      WindowState.Hidden -> Fus.Counters.Performance.windowDeactivated
      WindowState.Closed -> Fus.Counters.Performance.windowDisposed
    }
    fus.logger.log(eventId)
  }
}
