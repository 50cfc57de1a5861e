/*
 * Delegates a String-to-String callback to the view model's handler, returning whatever string
 * that handler produces.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class ShellLaunchersLocationChange(private val value : SettingsViewModel.Tools) :
    (String) -> String by value::onShellLaunchersLocationChange
