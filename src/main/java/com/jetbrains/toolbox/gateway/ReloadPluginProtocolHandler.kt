/*
 * Handles toolbox URIs that ask for an installed plugin to be reloaded. canHandle picks out the
 * URIs, and handle reads the pluginId query parameter, waits for the plugin manager's initial
 * load, checks that the plugin exists, reloads it and reports each outcome through notifications.
 * An IllegalArgumentException shows its own message, while other failures show a generic
 * translated text.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.platform.tools.PluginId

class ReloadPluginProtocolHandler(
    private val pluginManager: PluginManager,
    private val notifications: Notifications,
    private val i18n: I18n
) : ProtocolHandler {

    override suspend fun canHandle(uri: URI): Boolean {
        return uri.host == "toolbox" && uri.path == "/plugins/reload-plugin"
    }

    override suspend fun handle(uri: URI) {
        val params = uri.parseQuery()
        val pluginIdValue = params["pluginId"]
        // A missing parameter gives null and an empty one blank, and both stop here before any
        // plugin manager call.
        if (pluginIdValue.isNullOrBlank()) {
            notifications.showErrorMessage(i18n.tr("Missing plugin ID parameter"))
            return
        }

        val pluginId = PluginId(pluginIdValue)

        try {
            // Waiting first keeps get from seeing an incomplete plugin set.
            pluginManager.awaitInitialLoading()

            val plugin = pluginManager.get(pluginId)
            if (plugin == null) {
                Logger.warn("Plugin $pluginIdValue not found for reload")
                notifications.showInfoMessage(i18n.tr("Plugin {{pluginId}} is not installed", "pluginId" to pluginIdValue))
                return
            }

            pluginManager.reload(pluginId)
            Logger.info("Plugin $pluginIdValue reloaded successfully")
            notifications.showInfoMessage(i18n.tr("{{pluginName}} has been reloaded successfully", "pluginName" to plugin.name))
        }
        catch (e: IllegalArgumentException) {
            Logger.warn(e, "Failed to reload plugin: $pluginIdValue")
            notifications.showErrorMessage(e.message ?: i18n.tr("Unknown error"))
        }
        catch (e: Exception) {
            // Rethrows if the coroutine was cancelled, so cancellation propagates instead of being
            // reported as a failed reload.
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Unexpected error reloading plugin: $pluginIdValue")
            notifications.showErrorMessage(i18n.tr("Unexpected error happened during plugin reloading"))
        }
    }
}
