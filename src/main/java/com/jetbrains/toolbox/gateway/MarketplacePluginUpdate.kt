package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.tools.PluginId

/** A downloadable build of a marketplace plugin: the update [id] and marketplace [pluginId] name it in downloads. */
data class MarketplacePluginUpdate(
    val id: Int,
    val pluginId: String,
    val xmlId: PluginId,
    val version: String,
) {
    val readable: String get() = "$xmlId:$version"
}
