@file:JvmName("ToolLaunchRequestEntityKt")

package com.jetbrains.toolbox.platform.tools.entities.requests

import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity

/**
 * Shortcut for findByToolInfo; null when this tool has no launch request.
 */
fun ToolInfoEntity.toolLaunchRequest(): ToolLaunchRequestEntity? {
    return ToolLaunchRequestEntity.findByToolInfo(this)
}
