/*
 * Suspending callback that forwards a location string to the view model's validator and returns
 * its nullable result.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class ValidateShellScriptsLocation(private val value : SettingsViewModel.Tools) :
    suspend (String) -> String? by value::validateShellScriptsLocation
