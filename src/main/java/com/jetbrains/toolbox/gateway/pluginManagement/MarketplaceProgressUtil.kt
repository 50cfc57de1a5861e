/*
 * Tracks one progress object per plugin while an install, update or uninstall block runs, and
 * publishes the map for display.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.tools.PluginId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** What a plugin's progress is for. */
enum class ProgressType { INSTALL, UPDATE, UNINSTALL }

/** The progress of the plugin installs that run now, by plugin id; each one is shown until it ends. */
class MarketplaceProgressUtil {
    private val _installationProgress = MutableStateFlow<Map<PluginId, ActionProgress>>(emptyMap())
    val installationProgress: StateFlow<Map<PluginId, ActionProgress>> = _installationProgress.asStateFlow()

    suspend fun <T> withPluginProgress(pluginId: PluginId, type: ProgressType, block: suspend (ActionProgress) -> T): T {
        val title = when (type) {
            ProgressType.INSTALL -> trl("Installing…")
            ProgressType.UPDATE -> trl("Updating…")
            ProgressType.UNINSTALL -> trl("Uninstalling…")
        }
        val progress = ActionProgress(description = title)
        // A run for an id already in the map replaces that id's entry.
        _installationProgress.update { it + (pluginId to progress) }
        try {
            return block(progress)
        } finally {
            progress.close()
            _installationProgress.update { it - pluginId }
        }
    }
}
