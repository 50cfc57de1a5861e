/*
 * Describes a runnable action with a localizable "Open remote server" label, flagged as
 * duplicating its parent.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.i18n.trl

class OpenHostAction : RunnableActionDescription {
  override val isParentDuplicate: Boolean = true
  override val label: LocalizableString = trl("Open remote server")

  override fun run() {}
}
