@file:JvmName("ToolUpdateEntityKt")

package com.jetbrains.toolbox.platform.tools.entities.mutating

import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity

/**
 * Null when this tool has no update entity.
 */
fun ToolInfoEntity.toolUpdate(): ToolUpdateEntity? = ToolUpdateEntity.findByToolInfo(this)
