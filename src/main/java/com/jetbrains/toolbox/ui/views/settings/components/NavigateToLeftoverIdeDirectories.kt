/*
 * Each invoke forwards to navigateToLeftoverIDEDirectories on the view model given at
 * construction, taking no arguments.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class NavigateToLeftoverIdeDirectories(private val value : SettingsViewModel.Tools) :
    () -> Unit by value::navigateToLeftoverIDEDirectories
