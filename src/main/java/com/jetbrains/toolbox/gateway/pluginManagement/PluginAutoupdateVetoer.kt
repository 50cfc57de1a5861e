package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.MarketplacePluginUpdate
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker

/** May hold back an automatic plugin update, e.g. while the plugin is in use. */
interface PluginAutoupdateVetoer {
    fun isUpdateAllowed(update: MarketplacePluginUpdate): PluginAutoupdateVetoerVerdict
}

sealed interface PluginAutoupdateVetoerVerdict {
    data object Allow : PluginAutoupdateVetoerVerdict

    data class Deny(val reason: String) : PluginAutoupdateVetoerVerdict
}

/** Holds back the update of a plugin while a thin client is connected through one of its environments. */
class ActiveConnectionsPluginAutoupdateVetoer(
    private val clientConnectionTracker: ClientConnectionTracker,
) : PluginAutoupdateVetoer {
    override fun isUpdateAllowed(update: MarketplacePluginUpdate): PluginAutoupdateVetoerVerdict =
        if (clientConnectionTracker.tryFindConnectionsByPluginId(update.xmlId.id).isEmpty()) PluginAutoupdateVetoerVerdict.Allow
        else PluginAutoupdateVetoerVerdict.Deny("Plugin ${update.xmlId} has active client connections")
}
