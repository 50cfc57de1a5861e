/*
 * Boolean callback bound to the given view model's run-as-administrator handler; each call
 * forwards the new value there.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

internal class OnRunAsAdministratorValueChanged(private val value : InstalledToolMetaViewModel) :
    (Boolean) -> Unit by value::onRunAsAdministratorValueChanged
