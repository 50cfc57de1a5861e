/*
 * Adapts the model's allow-patches handler into a (Boolean) -> Unit callback, passing each toggle
 * value through unchanged.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

private class OnAllowPatchesChange(private val model: SettingsViewModel.Advanced) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        model.onAllowPatchesChange(value)
    }
}
