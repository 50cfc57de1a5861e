package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.actions.context.ActionContext

public class PresenterScope(
  defaultPresentation: ActionPresentation,
  context: ActionContext,
) : PresentationScope(context) {
  internal var presentation: ActionPresentation = defaultPresentation
    private set

  public var enabled: Boolean = true

  public var hidden: Boolean = false

  public fun setName(value: LocalizableString) {
    // The presentation is replaced with a copy, so only the localized name changes and every other
    // field keeps its value.
    presentation = presentation.copy(localizedName = value)
  }

  private var callbackBlock: (PerformScope.() -> Unit)? = null

  /**
   * Each call overwrites the earlier block, so only the last one registered is kept.
   */
  public fun callback(block: PerformScope.() -> Unit) {
    callbackBlock = block
  }

  /**
   * Stays null unless callback was called.
   */
  internal val callback: (PerformScope.() -> Unit)?
    get() = callbackBlock
}
