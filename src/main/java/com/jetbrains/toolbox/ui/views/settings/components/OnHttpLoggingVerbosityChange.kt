/*
 * Adapts the model's HTTP logging verbosity handler into a (HttpLoggingVerbosity) -> Unit
 * callback, so a selector can pass the chosen verbosity straight to the model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

private class OnHttpLoggingVerbosityChange(private val model: SettingsViewModel.Advanced) :
    (HttpLoggingVerbosity) -> Unit {
    override fun invoke(value: HttpLoggingVerbosity) {
        model.onHttpLoggingVerbosityChange(value)
    }
}
