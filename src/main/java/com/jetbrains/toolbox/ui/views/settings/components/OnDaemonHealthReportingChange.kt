/*
 * Adapts the model's daemon health reporting handler into a (Boolean) -> Unit callback, passing
 * each value through unchanged.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

private class OnDaemonHealthReportingChange(private val model: SettingsViewModel.Advanced) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        model.onDaemonHealthReportingChange(value)
    }
}
