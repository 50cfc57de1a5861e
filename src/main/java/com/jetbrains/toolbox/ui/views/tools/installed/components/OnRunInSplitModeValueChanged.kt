/*
 * Forwards each new Boolean split-mode value to the bound view model's
 * onRunInSplitModeValueChanged handler.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

internal class OnRunInSplitModeValueChanged(private val value : InstalledToolMetaViewModel) :
    (Boolean) -> Unit by value::onRunInSplitModeValueChanged
