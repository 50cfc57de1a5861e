package com.jetbrains.toolbox.ui.components.gateway.model

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.components.UiField

/** Marks the form fields that the program draws itself, an interface that may still change. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
annotation class ExperimentalUiComponentsApi

/** A plugin form field that draws itself. */
@ExperimentalUiComponentsApi
interface ComposableUiComponent : UiField {
  @Composable
  fun render(modifier: Modifier)
}
