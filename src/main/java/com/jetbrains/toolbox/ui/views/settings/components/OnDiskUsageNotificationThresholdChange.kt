/*
 * Passes a Long threshold through a callback object straight to the view model's change handler.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class OnDiskUsageNotificationThresholdChange(private val value : SettingsViewModel.Tools) :
    (Long) -> Unit by value::onDiskUsageNotificationThresholdChange
