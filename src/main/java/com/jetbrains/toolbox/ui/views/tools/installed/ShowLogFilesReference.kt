/*
 * Wraps the view model's showLogFiles call as a suspend function value that returns no result.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

	private class ShowLogFilesReference(
		val receiver: InstalledToolMetaViewModel
	) : suspend () -> Unit {
		override suspend fun invoke(): Unit = receiver.showLogFiles()
	}
