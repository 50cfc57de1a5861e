package com.jetbrains.toolbox.platform.tools.entities

/**
 * Unique identifier for a tool installation.
 */
@JvmInline
value class ToolInstallationId(private val value: String) {
    /**
     * Returns the bare value, so logs and string templates show the id without the value class
     * name.
     */
    override fun toString(): String = value
}
