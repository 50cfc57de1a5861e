/*
 * Fixed identifiers for the main window, tray widget and its preload window.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.desktop.window.WindowId

object KnownWindowIds {
  val mainWindow = WindowId("MainWindow")

  val trayWidget = WindowId("Widget")

  val trayWidgetPreload = WindowId("WidgetPreload")
}
