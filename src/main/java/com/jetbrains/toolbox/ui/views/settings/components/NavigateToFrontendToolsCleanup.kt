/*
 * Exposes the view model's frontend-tools cleanup navigation as a no-argument callback, bound when
 * constructed.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class NavigateToFrontendToolsCleanup(private val value : SettingsViewModel.Tools) :
    () -> Unit by value::navigateToFrontendToolsCleanup
