/*
 * Exposes the bound view model's resetAllSettings as a no-argument callback object.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

internal class ResetAllSettings(private val value : InstalledToolMetaViewModel) :
    () -> Unit by value::resetAllSettings
