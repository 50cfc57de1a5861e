package com.jetbrains.toolbox.manager.tool

/**
 * Hands out the [ToolManager] on demand, so a class that needs it can be created before the tool
 * manager itself.
 */
interface ToolManagerProvider {
    fun getToolManager(): ToolManager
}
