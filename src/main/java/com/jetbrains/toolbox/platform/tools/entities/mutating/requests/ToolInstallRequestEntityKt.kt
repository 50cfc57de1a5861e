@file:JvmName("ToolInstallRequestEntityKt")

package com.jetbrains.toolbox.platform.tools.entities.mutating.requests

import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity

/**
 * Extension form of findByToolInfo. Null when the tool has no install request.
 */
fun ToolInfoEntity.toolInstallRequest(): ToolInstallRequestEntity? = ToolInstallRequestEntity.findByToolInfo(this)
