/*
 * Adapts the model's daemon handler into a (Boolean) -> Unit callback and passes each toggle value
 * through unchanged.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

private class OnDaemonChange(private val model: SettingsViewModel.Advanced) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        model.onDaemonChange(value)
    }
}
