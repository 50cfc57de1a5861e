package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.viewmodel.ActionModel

/**
 * Title data used across views.
 */
data class ViewTitle(
  /**
   * User-visible view title.
   */
  val title: LocalizableString,

  /**
   * Whether title wrapping is allowed.
   */
  val breakable: Boolean = false,

  /**
   * Navigation label; defaults to [title].
   */
  val navigationTitle: LocalizableString = title,

  /**
   * Optional editable title callback.
   */
  val onTitleChange: ((String) -> Unit)? = null,

  /**
   * Optional icon composable.
   */
  val icon: (@Composable (Modifier) -> Unit)? = null,

  /**
   * Additional actions for the view.
   */
  val additionalActions: List<ActionModel> = emptyList(),
)
