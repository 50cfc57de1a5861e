@file:JvmName("ToolOrderEntityKt")

package com.jetbrains.toolbox.platform.tools.entities

/**
 * Null when the tool has no order entity yet.
 */
fun ToolInfoEntity.toolOrder(): ToolOrderEntity? {
    return ToolOrderEntity.findByToolInfo(this)
}
