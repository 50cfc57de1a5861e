package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.PluginId
import kotlinx.serialization.Serializable

/** Where the IDE says a loaded plugin comes from. */
@Serializable
enum class Origin {
    BUNDLED, CORPORATE, INTERNAL, MARKETPLACE, UNKNOWN;

    companion object {
        fun fromString(value: String?): Origin = entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: UNKNOWN
    }
}

/** A plugin as a running IDE reports it. */
data class LoadedPluginInfo(
    val pluginId: PluginId,
    val pluginVersion: BuildNumber,
    val vendor: String?,
    val origin: Origin?,
    val channel: String?,
)
