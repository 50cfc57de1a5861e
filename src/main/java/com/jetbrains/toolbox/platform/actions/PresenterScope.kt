/*
 * Holds an action's presentation for one context: enabled and hidden flags, a presentation that
 * starts as the default and is replaced by copies when the toggle or name changes, and an optional
 * callback block. Setting the callback again replaces the earlier block.
 */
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

  public var isHidden: Boolean
    @JvmName("isHiddenGet") get() = hidden
    @JvmName("isHiddenSet") set(value) { hidden = value }

  public var toggle: ActionToggle
    get() = presentation.toggle
    set(value) { presentation = presentation.copy(toggle = value) }

  /** The name shown instead of the default one in this context. */
  public var dynamicLabel: LocalizableString
    get() = presentation.name
    set(value) = setName(value)

  /**
   * JvmName keeps this function from clashing on the JVM with the setter generated for enabled;
   * setHidden below does the same for hidden.
   */
  @JvmName("enabledSet") public fun setEnabled(value: Boolean) { enabled = value }

  @JvmName("hiddenSet") public fun setHidden(value: Boolean) { hidden = value }

  public fun setName(value: LocalizableString) {
    presentation = presentation.copy(name = value)
  }

  private var callbackBlock: (PerformScope.() -> Unit)? = null

  public fun callback(block: PerformScope.() -> Unit) {
    callbackBlock = block
  }

  internal val callback: (PerformScope.() -> Unit)?
    get() = callbackBlock
}
