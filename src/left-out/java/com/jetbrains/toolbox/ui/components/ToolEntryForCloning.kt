/*
 * Private data holder pairing an application id and channel with a name and optional icon.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel

private data class ToolEntryForCloning(
    val applicationIdAndChannel: ApplicationIdAndChannel,
    val name: String,
    val icon: DataUrl?,
)
