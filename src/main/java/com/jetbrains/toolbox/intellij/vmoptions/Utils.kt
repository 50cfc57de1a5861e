/*
 * Reads IDE directory locations from the idea.*.path system properties of a VmOptionsProvider and
 * gathers them into an IDEDirectories value.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.tools.model.IDEDirectories

/**
 * Holds the same four property keys that getIDEDirectories reads.
 */
val ideaDirectoryPathProperties = setOf("idea.config.path", "idea.system.path", "idea.log.path", "idea.plugins.path")

/**
 * Returns null when the property or its value is absent; otherwise wraps the raw value in an
 * ExpandablePath.
 */
private fun VmOptionsProvider.extractDirectory(property: String) = getSystemProperty(property)?.value?.let { ExpandablePath(it) }

fun VmOptionsProvider.getIDEDirectories(): IDEDirectories {
    return IDEDirectories(
        config = extractDirectory("idea.config.path"),
        system = extractDirectory("idea.system.path"),
        plugins = extractDirectory("idea.plugins.path"),
        logs = extractDirectory("idea.log.path"),
    )
}
