/*
 * Serializable plugin settings, with the auto-updater flag stored as plugins_auto_updater and off
 * by default.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PluginsSettings(
    @SerialName("plugins_auto_updater") val autoUpdater: Boolean = false,
)
