/*
 * String callback that hands every edited shell script name to the bound view model's handler.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

internal class OnShellScriptNameChanged(private val value : InstalledToolMetaViewModel) :
    (String) -> Unit by value::onShellScriptNameChanged
