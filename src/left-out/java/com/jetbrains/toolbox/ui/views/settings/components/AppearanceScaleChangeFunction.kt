/*
 * Adapts an Appearance receiver into a Float-to-Unit function that forwards each value to its
 * onScaleChange.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound function reference to [SettingsViewModel.Appearance.onScaleChange].
 */
private class AppearanceScaleChangeFunction(receiver: Any?) :
  FunctionReferenceImpl(
    1,
    receiver,
    SettingsViewModel.Appearance::class.java,
    "onScaleChange",
    "onScaleChange(F)V",
    0
  ), Function1<Float, Unit> {

  /**
   * The receiver is typed Any?, so a null or wrongly typed receiver fails only here, at the cast.
   */
  override fun invoke(p0: Float) {
    (receiver as SettingsViewModel.Appearance).onScaleChange(p0)
  }
}
