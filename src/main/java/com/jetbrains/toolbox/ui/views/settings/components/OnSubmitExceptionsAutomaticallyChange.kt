/*
 * Adapts the model's handler for submitting exceptions automatically into a (Boolean) -> Unit
 * callback, passing each value through unchanged.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

private class OnSubmitExceptionsAutomaticallyChange(private val model: SettingsViewModel.Advanced) :
    (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        model.onSubmitExceptionsAutomaticallyChange(value)
    }
}
