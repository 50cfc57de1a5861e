/*
 * Adapts the model's graphics API handler into a (GraphicsApi) -> Unit callback, so a selector can
 * pass the chosen GraphicsApi straight to the model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

private class OnGraphicsApiChange(private val model: SettingsViewModel.Advanced) : (GraphicsApi) -> Unit {
    override fun invoke(value: GraphicsApi) {
        model.onGraphicsApiChange(value)
    }
}
