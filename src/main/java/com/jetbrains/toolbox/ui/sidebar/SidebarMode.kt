package com.jetbrains.toolbox.ui.sidebar

/**
 * Defines the available modes for the sidebar.
 */
enum class SidebarMode {
  /** The sidebar is completely hidden. */
  Hidden,

  /** The sidebar is rendered in a condensed form. */
  Compact,

  /** The sidebar is fully expanded. */
  Full;

  /**
   * Computed getter, so every read returns Full, the fully expanded mode.
   */
  companion object {

    /** The default sidebar mode. */
    val default: SidebarMode
      get() = Full
  }
}
