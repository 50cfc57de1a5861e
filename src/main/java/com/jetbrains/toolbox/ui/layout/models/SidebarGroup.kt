/*
 * Names the five groups that the sidebar sorts its entries into.
 */
package com.jetbrains.toolbox.ui.layout.models

enum class SidebarGroup {
  Native,
  Integrations,
  Connections,
  Plugins,
  Account
}
