package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.rhizome.WallClockEntity
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.services.TrayIconManager
import fleet.kernel.change
import fleet.kernel.transactor
import fleet.kernel.useEntity
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import fleet.kernel.rete.query
import fleet.kernel.rete.tokensFlow
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * Tracks the state of all windows and restores them on startup:
 * 1. Records the minimized, deactivated and closed times of every window in its state.
 * 2. Keeps a RestoreWindowEntity for the main window while it is open and deletes it when the window is closed.
 *
 * Session restore process:
 * 1. If there are open windows, the most recently minimized one is shown when all are minimized,
 *    otherwise the first window that is not minimized is shown.
 * 2. Otherwise every window that has a RestoreWindowEntity is shown.
 * 3. Otherwise the tray widget is shown, or the main window if multi-window mode is enabled and the tray icon
 *    could not be initialized.
 */
class WindowStateManager(
  private val coroutinesScope: CoroutineScope,
  private val trayIconManager: TrayIconManager,
  private val settingsManager: SettingsManager,
  private val trayIconInitializationTimeout: Duration = 1.toDuration(DurationUnit.SECONDS)
) {
  init {
    coroutinesScope.launch {
      WindowEntity.each()
        .launchOnEach {
          val state = it.state
          val clock = WallClockEntity.single().clock
          try {
            // Suspends until both collectors end, so the finally below runs only once the window
            // stops existing or the scope is cancelled.
            coroutineScope {
              launch {
                query { it.isMinimized }.collect {
                  // Only the change to minimized records a time; restoring leaves the last value.
                  if (it) {
                    change {
                      state.setMinimizedTime(this, clock.now())
                    }
                  }
                }
              }
              launch {
                query { it.isFocused }.collect {
                  if (!it) {
                    change {
                      state.setDeactivatedTime(this, clock.now())
                    }
                  }
                }
              }
            }
          }
          finally {
            // NonCancellable lets the closed time be written even though this block usually runs
            // because the window's coroutine was cancelled when its entity went away.
            withContext(NonCancellable) {
              // this lives from first appearance of the window to its closed state
              transactor().changeAsync {
                state.setClosedTime(this, clock.now())
              }
            }
          }
        }
    }

    // Only the main window gets a RestoreWindowEntity. It is removed only when the window closes,
    // so one left while the window is still open is what restoreWindows shows on the next run.
    coroutinesScope.launch {
      (WindowEntity.each().map { it.id }.filter { it == KnownWindowIds.mainWindow })
        .tokensFlow()
        .collect { token ->
          if (token.added) {
            Logger.debug { "Restorable window is shown. Creating RestoreWindowEntity for it" }
            change {
              // createIfAbsent keeps a repeated added token from creating a duplicate entity.
              RestoreWindowEntity.createIfAbsent(id = token.value)
            }
          }
          else {
            Logger.debug { "Restorable window is closed. Deleting corresponding RestoreWindowEntity" }
            change {
              RestoreWindowEntity.deleteIfExist(id = token.value)
            }
          }
        }
    }
  }

  fun restoreWindows(): Job {
    return coroutinesScope.launch {
      val openWindows = WindowEntity
        .all()
        .associateBy { it.id }

      if (openWindows.isNotEmpty()) {
        Logger.debug("${openWindows.size} open window(s) found.")

        val allMinimized = openWindows.values.all { it.isMinimized }

        if (allMinimized) {
          Logger.debug("All open window(s) are minimized. Restoring the most recently minimized.")

          // The map is non-empty here, so maxByOrNull is never null in practice.
          val recentlyMinimizedWindow = openWindows.entries
            .maxByOrNull {
              it.value.state.minimizedAt
            }
          if (recentlyMinimizedWindow != null) {
            recentlyMinimizedWindow.value.showAndFocus()
            return@launch
          }
        }

        // Reached only when at least one window is not minimized, so first() cannot throw here.
        val state = openWindows.entries.first { !it.value.isMinimized }.value
        state.showAndFocus()
        return@launch
      }
      Logger.debug("No open windows found. Looiking for any RestoreWindowEntity.")

      val restoreWindowEntities = RestoreWindowEntity.all()
      if (restoreWindowEntities.isNotEmpty()) {
        Logger.debug("${restoreWindowEntities.size} window(s) to restore found.")

        restoreWindowEntities.forEach {
          it.useEntity {
            showWindow(it.id)
          }
        }
        return@launch
      }
      Logger.debug("No RestoreWindowEntity items found. Showing the tray widget.")

      // Waits at most trayIconInitializationTimeout, one second by default.
      val isTrayIconInitialized = trayIconManager.awaitIsTrayIconInitialized(trayIconInitializationTimeout)
      Logger.info("Tray icon is initialized $isTrayIconInitialized")
      // open the tray widget if the multi-window mode is disabled
      if (!isWideModeEnabled() || isTrayIconInitialized) {
        showWindow(KnownWindowIds.trayWidget)
        Logger.debug("Showing the tray widget")
      }
      else {
        showWindow(KnownWindowIds.mainWindow)
        Logger.debug("Tray initialization failed. Showing the main window")
      }
    }
  }

  suspend fun showWindow(id: WindowId) {
    Logger.debug("Showing '$id'")
    change {
      WindowShowRequestEntity.requestShow(id)
    }
  }

  private fun isWideModeEnabled() = settingsManager.settings.value.internal.multiWindowMode
}
