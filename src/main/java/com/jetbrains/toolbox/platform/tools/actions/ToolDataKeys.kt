package com.jetbrains.toolbox.platform.tools.actions

import com.jetbrains.toolbox.platform.actions.context.DataKey
import com.jetbrains.toolbox.platform.actions.context.dataKey
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity

/** Typed data keys for tool actions. */
object ToolDataKeys {
    /** Installed tool for which an action is invoked. */
    val installedTool: DataKey<InstalledToolEntity> = dataKey("installedTool")
}
