/*
 * Gives a State the expanded config directory from its current defaults, or null if absent.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.intellij.currentDefaultConfigDirectories
import com.jetbrains.toolbox.tools.model.State
import okio.Path

val State.intelliJConfigDirectory: Path?
	get() = currentDefaultConfigDirectories?.config?.expanded
