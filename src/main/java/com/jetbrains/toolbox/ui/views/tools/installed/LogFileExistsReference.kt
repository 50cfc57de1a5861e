/*
 * Wraps the view model's logFileExists call as a suspend function value that returns a Boolean.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

private class LogFileExistsReference(
    val receiver: InstalledToolMetaViewModel
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = receiver.logFileExists()
}
