/*
 * Adapts an Appearance receiver into a Theme-to-Unit function that forwards each theme to its
 * onThemeChange; the superclass holds the owner class, name and JVM descriptor naming that method.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound function reference to [SettingsViewModel.Appearance.onThemeChange].
 */
private class AppearanceThemeChangeFunction(receiver: Any?) :
  FunctionReferenceImpl(
    1,
    receiver,
    SettingsViewModel.Appearance::class.java,
    "onThemeChange",
    "onThemeChange(Lcom/jetbrains/toolbox/settings/Theme;)V",
    0
  ), Function1<Theme, Unit> {

  /**
   * The cast runs on every call, so a receiver of another type fails here, not at construction.
   */
  override fun invoke(p0: Theme) {
    (receiver as SettingsViewModel.Appearance).onThemeChange(p0)
  }

}
