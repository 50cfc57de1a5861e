package com.jetbrains.toolbox.manager.tool

/** Gives the tool manager to those built before it (it is looked up on each call). */
interface ToolManagerProvider {
    fun getToolManager(): ToolManager
}
