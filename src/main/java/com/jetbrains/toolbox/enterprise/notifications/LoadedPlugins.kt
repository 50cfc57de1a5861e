package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.enterprise.rest.LoadedPluginInfo
import com.jetbrains.toolbox.platform.tools.PluginId

/** The plugins a running IDE has loaded, or Unknown when it could not be asked. */
sealed class LoadedPlugins {
    data object Unknown : LoadedPlugins()

    /** [apiVersion] 2 and up also report each plugin's origin and channel. */
    data class Known(val plugins: Map<PluginId, LoadedPluginInfo>, val apiVersion: Long) : LoadedPlugins()

    /** [block] applied to the known plugins, or [default] when they are unknown. */
    fun <T> mapOrDefault(default: T?, block: (Map<PluginId, LoadedPluginInfo>) -> T?): T? = when (this) {
        is Known -> block(plugins)
        Unknown -> default
    }
}
