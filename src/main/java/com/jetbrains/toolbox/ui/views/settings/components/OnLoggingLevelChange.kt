/*
 * Adapts the model's logging level handler into a (Level) -> Unit callback, passing each chosen
 * tinylog Level straight to the model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.tinylog.Level

private class OnLoggingLevelChange(private val model: SettingsViewModel.Advanced) : (Level) -> Unit {
    override fun invoke(value: Level) {
        model.onLoggingLevelChange(value)
    }
}
