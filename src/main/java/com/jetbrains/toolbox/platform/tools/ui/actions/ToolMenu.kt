/*
 * Builds the fixed action menu for a tool as a flat list of ActionItem entries, split by
 * separators into five groups, each entry naming a ToolActionIds id with null as its second
 * argument.
 */
package com.jetbrains.toolbox.platform.tools.ui.actions

import com.jetbrains.toolbox.platform.actions.ActionItem
import com.jetbrains.toolbox.platform.tools.actions.ToolActionIds

internal object ToolMenu {
  /**
   * Returns a new list on each call, starting with settings and ending with uninstall, with
   * separators only between groups and never first or last.
   */
  fun items(): List<ActionItem> =
    listOf(
      ActionItem.Item(ToolActionIds.settings, null),
      ActionItem.Item(ToolActionIds.downloadLocally, null),
      ActionItem.Item(ToolActionIds.showLogs, null),
      ActionItem.Separator,
      ActionItem.Item(ToolActionIds.runAs, null),
      ActionItem.Item(ToolActionIds.toggleSplitMode, null),
      ActionItem.Separator,
      ActionItem.Item(ToolActionIds.update, null),
      ActionItem.Item(ToolActionIds.skipUpdate, null),
      ActionItem.Item(ToolActionIds.installSkipped, null),
      ActionItem.Item(ToolActionIds.downgrade, null),
      ActionItem.Separator,
      ActionItem.Item(ToolActionIds.quit, null),
      ActionItem.Item(ToolActionIds.forceQuit, null),
      ActionItem.Separator,
      ActionItem.Item(ToolActionIds.uninstall, null),
    )
}
