/*
 * Marketplace entry exposed as an AvailablePlugin. It keeps the marketplace's own string id next
 * to the plugin's XML id, along with its last update date.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.AvailablePlugin
import com.jetbrains.toolbox.gateway.PluginDescription
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.platform.image.internal.Image

data class MarketplacePlugin(
    val id: String,
    override val xmlId: PluginId,
    override val name: String,
    override val description: PluginDescription,
    val lastUpdateDate: Long,
    override val icon: Image,
) : AvailablePlugin {
    override val installed: Boolean get() = TODO("Not yet implemented")
    /**
     * Entries built from marketplace data are never reported as built in.
     */
    override val builtIn: Boolean get() = false
}
