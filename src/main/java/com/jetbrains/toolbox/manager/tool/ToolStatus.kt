package com.jetbrains.toolbox.manager.tool

/**
 * Lists states of tools
 *
 */
enum class ToolStatus {
    /**
     * Tool is running properly
     */
    RUNNING,

    /**
     * Tool is not running
     */
    STOPPED,

    /**
     * Tool is running, but not properly
     */
    ERROR,

    /**
     * It is not ever tracked if this tool is running or not
     */
    UNKNOWN
}
