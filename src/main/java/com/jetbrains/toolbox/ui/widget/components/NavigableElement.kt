package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.ui.focus.FocusRequester

/**
 * A single focusable element.
 *
 * @property key Key identifying the element.
 * @property focusRequester Compose [FocusRequester] used to move focus to the element.
 */
data class NavigableElement(
  val key: Any,
  val focusRequester: FocusRequester,
)
