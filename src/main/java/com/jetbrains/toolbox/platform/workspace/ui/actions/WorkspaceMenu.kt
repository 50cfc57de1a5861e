package com.jetbrains.toolbox.platform.workspace.ui.actions

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.ActionItem
import com.jetbrains.toolbox.platform.actions.actionItemsByTag

object WorkspaceMenu {
  /**
   * An empty or single-entry list adds nothing, so the separator appears only with the header.
   * Default-tagged actions always follow.
   */
  fun items(
    openWithActions: List<ActionItem>,
  ): List<ActionItem> {
    return buildList {
      // The "Open with" section is only shown when there is a choice to make
      if (openWithActions.count() > 1) {
        add(ActionItem.Header(trl("Open with:")))
        addAll(openWithActions)
        add(ActionItem.Separator)
      }

      addAll(actionItemsByTag(WorkspaceActionTags.Default))
    }
  }
}
