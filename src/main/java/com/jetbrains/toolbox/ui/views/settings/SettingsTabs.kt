package com.jetbrains.toolbox.ui.views.settings

/**
 * Enumeration representing the different tabs available in the settings screen.
 */
enum class SettingsTabs {
  /** The general settings tab. */
  Settings,

  /** The about tab. */
  About,

  /** The account tab. */
  Account,

  /** The internal tab. */
  Internal,
}
