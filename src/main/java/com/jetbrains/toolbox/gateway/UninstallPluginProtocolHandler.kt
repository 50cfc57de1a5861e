/*
 * Uninstalls a plugin named in a toolbox URI without switching to UI mode. handle reads pluginId
 * from the query and waits for the plugin manager's initial load, so a plugin that is still
 * loading is not reported missing. It then either shows a not-found notice or uninstalls the
 * plugin and names it in a notice.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.platform.tools.PluginId

/**
 * Handles URIs with host `toolbox` and path `/plugins/uninstall-plugin`, taking the plugin from the `pluginId` query parameter.
 */
class UninstallPluginProtocolHandler(
    private val pluginManager: PluginManager,
    private val notifications: Notifications,
    private val i18n: I18n,
) : ProtocolHandler {
    override val impliesUiMode: Boolean = false

    override suspend fun canHandle(uri: URI): Boolean {
        // Only host and path are checked, both for exact equality, so a path with a trailing slash
        // is not handled.
        return uri.host == "toolbox" && uri.path == "/plugins/uninstall-plugin"
    }

    override suspend fun handle(uri: URI) {
        val params = uri.parseQuery()
        val pluginIdStr = params["pluginId"]
        // A missing or blank id is only logged, with no notification shown.
        if (pluginIdStr.isNullOrBlank()) {
            Logger.error("Missing required parameter 'pluginId' in URI: $uri")
            return
        }

        val pluginId = PluginId(pluginIdStr)
        pluginManager.awaitInitialLoading()

        // The descriptor is looked up before uninstalling, so its name is still available for the
        // final message.
        val descriptor = pluginManager[pluginId]
        if (descriptor == null) {
            Logger.warn("Plugin $pluginId not found for uninstall")
            notifications.showInfoMessage(
                i18n.tr(
                    "Plugin {{pluginId}} was not found for uninstallation",
                    "pluginId" to pluginIdStr,
                ),
            )
            return
        }

        Logger.info("Uninstalling/disabling plugin via uninstall: $pluginId")
        pluginManager.uninstall(pluginId)
        notifications.showInfoMessage(
            i18n.tr(
                "Plugin {{pluginName}} has been uninstalled",
                "pluginName" to descriptor.name,
            ),
        )
    }
}
