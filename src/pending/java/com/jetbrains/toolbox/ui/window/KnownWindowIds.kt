package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.desktop.window.WindowId

object KnownWindowIds {
  val MainWindow = WindowId("MainWindow")

  /**
   * The id string is "Widget", not the property name, so renaming the property keeps the same id.
   */
  val TrayWidget = WindowId("Widget")

  private val TrayWidgetPreload = WindowId("WidgetPreload")
}
