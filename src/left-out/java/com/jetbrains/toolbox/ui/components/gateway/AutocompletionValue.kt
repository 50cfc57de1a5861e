/*
 * An autocompletion entry with its text and click action, plus an optional delete action and
 * grouping delimiter.
 */
package com.jetbrains.toolbox.ui.components.gateway

data class AutocompletionValue(
  override val text: String,
  override val onDelete: (() -> Unit)? = null,
  override val grouping: AutocompletionDelimiter? = null,
  override val onClick: () -> Unit,
) : AutocompletionItem
