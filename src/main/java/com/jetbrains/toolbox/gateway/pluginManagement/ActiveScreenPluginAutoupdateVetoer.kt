/*
 * Vetoes a plugin auto-update while that plugin's UI is on screen by checking every navigator from
 * the factory and comparing its current screen with the update's plugin id. The first match
 * returns Deny with a reason, and Allow is returned only when no navigator matches. Only three
 * screen kinds are compared, so any other screen never blocks an update.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.MarketplacePluginUpdate
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.Screen

class ActiveScreenPluginAutoupdateVetoer(
    private val navigatorFactory: NavigatorFactory
): PluginAutoupdateVetoer {

    override fun isUpdateAllowed(update: MarketplacePluginUpdate): PluginAutoupdateVetoerVerdict {

        // Deny the update while any navigator shows a screen belonging to the plugin
        for (navigator in navigatorFactory.getAllNavigators().values) {
            // Reads the navigator's current screen at call time, so the verdict reflects only that
            // moment.
            val current = navigator.current.value
            when {
                current is Screen.RemoteScreen -> {
                    if (current.providerId.id == update.xmlId.id) {
                        return PluginAutoupdateVetoerVerdict.Deny("Plugin ${update.xmlId} screen is currently open")
                    }
                }
                current is Screen.GatewayAboutPlugin -> {
                    // The whole plugin id is compared directly here, while the remote and
                    // error-details branches compare the underlying id strings.
                    if (current.pluginId == update.xmlId) {
                        return PluginAutoupdateVetoerVerdict.Deny("Plugin ${update.xmlId} screen is currently open")
                    }
                }
                current is Screen.GatewayErrorMoreInfo -> {
                    if (current.providerId.id == update.xmlId.id) {
                        return PluginAutoupdateVetoerVerdict.Deny("Plugin ${update.xmlId} screen is currently open")
                    }
                }
            }
        }

        return PluginAutoupdateVetoerVerdict.Allow
    }

}
