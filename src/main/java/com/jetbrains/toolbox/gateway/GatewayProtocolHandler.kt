/*
 * Routes gateway URIs to a matching environment provider, first replacing a known plugin alias at
 * the start of the path with the real plugin id. If no provider matches, it waits for the initial
 * plugin load and tries again. If there is still no match, it treats the first path segment as a
 * plugin id, offers to install that plugin in a snackbar, and on acceptance handles the URI again.
 * A path starting with /installUnsigned instead installs a local plugin file, but only when the
 * build allows unsigned plugins.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.common.extensions.withPath
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import java.net.URLDecoder
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

class GatewayProtocolHandler(
    private val environmentManager: DevEnvironmentManager,
    private val pluginManager: PluginManager,
    private val snackbarManager: SnackbarManager,
    private val windowManager: WindowManager,
    private val i18n: I18n,
    private val uiGlobalState: UIGlobalState
) : ProtocolHandler {
    override val impliesUiMode = true

    override suspend fun canHandle(uri: URI) = uri.host == "gateway" && uri.path != "/enable" && uri.path != "/disable"

    override suspend fun handle(uri: URI) {
        var properUri = uri
        // Replace a known plugin alias at the start of the path with the real plugin id
        for ((alias, pluginId) in externalPluginAliases) {
            // The alias must be the whole first segment: "/coder/x" and "/coder" match, but
            // "/coderx" does not; only the first occurrence is replaced.
            if (uri.path.startsWith("/$alias/") || uri.path == "/$alias") {
                properUri = uri.withPath(uri.path.replaceFirst("/$alias", "/$pluginId"))
                break
            }
        }

        if (properUri.path.startsWith("/installUnsigned")) {
            installUnsigned(properUri)
            return
        }

        if (handleUrlByProviders(properUri)) {
            return
        }

        Logger.warn("Cannot find a provider for $properUri, will try to wait for plugin loading")
        // Providers may only register once plugins have loaded, so the second lookup can succeed
        // where the first failed.
        pluginManager.awaitInitialLoading()

        if (handleUrlByProviders(properUri)) {
            return
        }

        // Blank pieces from the leading slash are dropped, so "/com.coder.toolbox/open" yields
        // "com.coder.toolbox".
        val pluginIdString = properUri.path.split("/").filter { it.isNotBlank() }.getOrNull(0)
        if (pluginIdString == null) {
            Logger.warn("No plugin id was provided: $properUri")
            return
        }

        val pluginInstalled = suggestInstallPlugin(PluginId(pluginIdString), pluginManager, snackbarManager,
            windowManager, i18n)

        if (!pluginInstalled) {
            return
        }

        // Runs the whole flow again on the rewritten URI now that installation has been requested.
        handle(properUri)
    }

    private suspend fun installUnsigned(uri: URI) {
        if (!Build.allowUnsignedPlugins) {
            Logger.warn("Installing unsigned plugins is disabled")
            return
        }

        val path = uri.parseQuery()["file"]
        if (path == null) {
            Logger.error("Cannot install unsigned plugin: 'file' param is missing in the URI")
            return
        }

        // The query value is URL-decoded as UTF-8 before it becomes an okio path; for example,
        // "%2Ftmp%2Fp.zip" becomes "/tmp/p.zip".
        val decodedPath = URLDecoder.decode(path, "UTF-8")

        pluginManager.install(decodedPath.toPath())
    }

    private suspend fun handleUrlByProviders(uri: URI): Boolean {
        environmentManager.providers.value.forEach {
            // This is a plain prefix test on "/" plus the provider id, and the first provider in
            // list order wins. The UI is switched to that provider with the new-environment form
            // collapsed before the provider receives the URI.
            if (uri.path.startsWith("/" + it.id)) {
                uiGlobalState.processEvent(
                    UIEvent.GatewayShowProvider(it.id.id, UIEvent.GatewayNewEnvFormExpansion.NotExpanded)
                )
                it.handleUri(uri)
                return true
            }
        }

        return false
    }

    companion object {
        /**
         * Keys are short path prefixes accepted in place of full plugin ids; they are checked in
         * insertion order.
         */
        internal val externalPluginAliases = mapOf(
            "coder" to "com.coder.toolbox",
            "gitpod" to "io.gitpod.flex.toolbox",
            "some_test_plugin" to "some.test.plugin.id"
        )
    }
}

suspend fun suggestInstallPlugin(
  pluginId: PluginId,
  pluginManager: PluginManager,
  snackbarManager: SnackbarManager,
  windowManager: WindowManager,
  i18n: I18n,
): Boolean {
  // Uses only the first list emitted by the flow and matches plugins by xmlId.
  val foundPlugin = pluginManager.availablePluginsForInstallation.first().find { it.xmlId == pluginId }
  if (foundPlugin == null) {
    Logger.warn("Cannot find a plugin for $pluginId")
    return false
  }
  windowManager.showWindow()
  delay(500) // give the window time to appear before showing the snackbar
  val info = SnackbarInfo(
    title = i18n.tr("{{pluginName}} plugin is required", "pluginName" to foundPlugin.name),
    text = i18n.tr("To work with {{pluginName}}, install the plugin", "pluginName" to foundPlugin.name),
    actionButtonText = i18n.tr("Install"),
    actionButtonNegative = i18n.tr("Cancel"),
    isTransient = true,
    notificationType = FusEnums.NotificationType.PLUGIN_INSTALL_VIA_LINK,
    idForTests = "install plugin ${foundPlugin.xmlId}"
  )
  val result = snackbarManager.showSnackbar(info)

  // Any result other than the primary Install action, such as Cancel, counts as a refusal.
  if (result != SnackbarResult.PrimaryAction) {
    Logger.info { "User rejected plugin ${foundPlugin.xmlId} installation with $result" }
    return false
  }
  Logger.info { "User accepted plugin ${foundPlugin.xmlId} installation" }
  // Returns true once installation is requested, which lets the caller retry the URI.
  pluginManager.install(foundPlugin.xmlId)
  return true
}
