/*
 * Three sidebar display modes, where the companion's default always returns Full.
 */
package com.jetbrains.toolbox.ui.layout.models

enum class SidebarMode {
  Hidden, Compact, Full;
  companion object {
    val default: SidebarMode get() = Full
  }
}
