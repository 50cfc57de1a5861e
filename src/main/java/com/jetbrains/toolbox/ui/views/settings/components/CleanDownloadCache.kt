/*
 * Wraps the settings view model's cleanDownloadCache as a plain no-argument callback object.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class CleanDownloadCache(private val value : SettingsViewModel.Tools) :
    () -> Unit by value::cleanDownloadCache
