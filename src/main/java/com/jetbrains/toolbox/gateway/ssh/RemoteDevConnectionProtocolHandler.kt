/*
 * Routes "remote-dev" links to the installed dev environment provider for a plugin. canHandle
 * accepts only two-segment paths whose second segment is "new-environment". handle resolves the
 * first segment through the alias table to a plugin id. If no provider matches, it waits for
 * plugins to load and offers to install the plugin. It then rewrites the path with the resolved
 * id, tells the UI to show that provider with the creation form expanded, and hands the rewritten
 * URI to the provider.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.extensions.withPath
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.GatewayProtocolHandler
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.suggestInstallPlugin
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

internal class RemoteDevConnectionProtocolHandler(
    private val environmentManager: DevEnvironmentManager,
    private val pluginManager: PluginManager,
    private val snackbarManager: SnackbarManager,
    private val windowManager: WindowManager,
    private val i18n: I18n,
    private val uiGlobalState: UIGlobalState,
) : ProtocolHandler {
    override val impliesUiMode = true

    // Accepts only URIs with host "remote-dev" and a path like:
    // /<plugin id>/new-environment
    // This kind of URI expands the environment creation form.
    override suspend fun canHandle(uri: URI): Boolean {
        if (uri.host != "remote-dev") return false
        val path = uri.path
        // Blank pieces are dropped, so "/x/new-environment/" yields ["x", "new-environment"] and
        // passes, while "/x" yields one part and fails.
        val pathParts = path.split("/").filter { it.isNotBlank() }
        return pathParts.size == 2 && pathParts[1] == "new-environment"
    }

    override suspend fun handle(uri: URI) {
        try {
            val path = uri.path
            val pathParts = path.split("/").filter { it.isNotBlank() }
            // The first segment is used as is when it is not an alias key; this indexing needs at
            // least one non-blank segment.
            val pluginId = GatewayProtocolHandler.externalPluginAliases[pathParts[0]] ?: pathParts[0]

            // Before any attempts to handle uri let's check installed extension and offer to install if it's missing
            if (findProviderFor(pluginId) == null) {
                // It could take a while to load installed plugins, so wait until they are loaded
                pluginManager.awaitInitialLoading()
                // A second lookup runs after loading finishes, so a provider that was still
                // loading is not mistaken for a missing plugin.
                if (findProviderFor(pluginId) == null) {
                    // plugin for specified env provider is not installed, offer to install
                    val installed = suggestInstallPlugin(
                        PluginId(pluginId),
                        pluginManager,
                        snackbarManager,
                        windowManager,
                        i18n,
                    )
                    // A declined or failed install ends handling without opening any UI.
                    if (!installed) {
                        Logger.warn("Can't open UI for the plugin $pluginId. Plugin is not installed.")
                        return
                    }
                }
            }

            // Only the case when provider is found is running further
            val provider = findProviderFor(pluginId)
            // The provider is looked up again because an install may have just added it; if it is
            // still absent, handling stops here.
            if (provider == null) {
                Logger.warn("Can't open UI for the plugin $pluginId. Provider is not found.")
                return
            }

            val newPathParts = pathParts.toMutableList()
            newPathParts[0] = pluginId
            // For example, "/alias/new-environment" becomes "/<resolved id>/new-environment", so
            // the provider sees the real id rather than the alias.
            val newPath = "/" + newPathParts.joinToString("/")
            val newUri = uri.withPath(newPath)

            if (pathParts.size >= 2 && pathParts[1] == "new-environment") {
                uiGlobalState.processEvent(UIEvent.GatewayShowProvider(pluginId, UIEvent.GatewayNewEnvFormExpansion.AlwaysExpanded))
            }
            // This runs after the UI event, so the form is already requested when the provider
            // processes the URI.
            provider.handleUri(newUri)
        } catch (e: Throwable) {
            // This rethrows if the coroutine was cancelled, so cancellation propagates instead of
            // being logged as a failure.
            currentCoroutineContext().ensureActive()
            Logger.warn(e, "Can't handle client uri=$uri")
        }
    }

    private fun findProviderFor(pluginId: String): DevEnvironmentProvider? {
        // This reads the current snapshot of providers and returns the first one whose id equals
        // the wrapped plugin id, or null if none matches.
        return environmentManager.providers.value.firstOrNull {
            DevEnvironmentProviderId(pluginId) == it.id
        }
    }
}
