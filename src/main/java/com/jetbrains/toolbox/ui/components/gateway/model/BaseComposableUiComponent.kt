/*
 * Gives composable UI components a shared base that starts visible with no field modifiers,
 * exposing both as read-only state flows backed by private mutable ones.
 */
package com.jetbrains.toolbox.ui.components.gateway.model

import com.jetbrains.toolbox.api.ui.components.FieldModifier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@OptIn(ExperimentalUiComponentsApi::class)
internal abstract class BaseComposableUiComponent : ComposableUiComponent {
  private val _visibility = MutableStateFlow(true)
  private val _modifiers = MutableStateFlow(emptyList<FieldModifier>())

  override val visibility: StateFlow<Boolean>
    get() = _visibility
  override val modifiers: StateFlow<List<FieldModifier>>
    get() = _modifiers
}
