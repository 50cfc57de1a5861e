/*
 * Wraps the model's daemon SSH client handler as a (Boolean) -> Unit callback and passes each
 * toggle value through unchanged.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

private class OnUseDaemonSshClientChange(private val model: SettingsViewModel.Advanced) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        model.onUseDaemonSshClientChange(value)
    }
}
