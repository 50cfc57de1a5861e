package com.jetbrains.toolbox.ui.window

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.desktop.allowActivation
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Brings the program forward for each AppActivateRequestEntity: an open main window or tray widget
 * is restored and focused; with neither open, the tray widget is shown. Work starts in the
 * constructor and runs until [scope] is cancelled.
 */
class AppActivationWorker(scope: CoroutineScope) {
  init {
    scope.launch {
      AppActivateRequestEntity.each().launchOnEach { request ->
        request.useEntity {
          val window = WindowEntity.getOrNull(KnownWindowIds.mainWindow) ?: WindowEntity.getOrNull(KnownWindowIds.trayWidget)
          if (window != null) {
            window.showAndFocus()
          } else {
            change { WindowShowRequestEntity.requestShow(KnownWindowIds.trayWidget) }
          }
          if (Os.isMac()) {
            allowActivation(null)
          }
        }
        change { request.delete() }
      }
    }
  }
}
