/*
 * Data for uninstalling a tool; remove defaults to false and the event generator to MOUSE.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fus.FusEnums

data class ToolUninstallInfo(
    val name: String,
    val applicationType: ApplicationType,
    val channelId: String,
    val remove: Boolean = false,
    val eventGenerator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE
)
