package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * Where the .vmoptions file of a tool instance is.
 */
interface VmOptionsUtil {
    fun vmoptionsPath(toolInstance: ToolInstance): Path?
}

class VmOptionsUtilImpl : VmOptionsUtil {
    override fun vmoptionsPath(toolInstance: ToolInstance): Path? = toolInstance.vmoptionsPath
}
