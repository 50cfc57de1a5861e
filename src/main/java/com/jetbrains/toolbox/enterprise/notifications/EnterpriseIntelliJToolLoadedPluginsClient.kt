package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.enterprise.rest.LoadedPluginInfo
import com.jetbrains.toolbox.enterprise.rest.Origin
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Queries a running IntelliJ-based IDE over its local HTTP endpoint for the plugins it has loaded.
 */
@VisibleForTesting
class EnterpriseIntelliJToolLoadedPluginsClient(
    private val intellijAddressParser: IntelliJLocalAddressInfoProvider,
    private val httpUtilsConnector: HttpUtilsConnector,
    private val toolRunningStatusChecker: ToolRunningStatusChecker,
) {
    /**
     * Fetches all loaded plugins from a running IDE instance.
     *
     * @return all the plugins loaded by the given IDE instance, or [LoadedPlugins.Unknown]
     * if the IDE instance is not running, the connection failed or the response was unexpected
     */
    suspend fun getLoadedPlugins(toolInstance: ToolInstance): LoadedPlugins {
        Logger.info { "Fetching loaded plugins for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}." }

        // Checking the process first avoids a connection attempt to an IDE that cannot answer.
        if (!toolRunningStatusChecker.isRunning(toolInstance)) {
            Logger.info { "Cannot fetch loaded plugins because ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} is not running." }
            return LoadedPlugins.Unknown
        }

        val address = intellijAddressParser.fromDefaultVmoptions(toolInstance)
        // No address means the endpoint cannot be reached, so the result is Unknown without a log
        // entry.
        if (address == null) {
            return LoadedPlugins.Unknown
        }

        val response = httpUtilsConnector.connect("tbe-loaded-plugins", "", address)
        if (response == null) {
            Logger.info { "Cannot connect to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}." }
            return LoadedPlugins.Unknown
        }

        if (response.code != 200 || response.body == null) {
            // The body is closed here because it will not be read, which releases the underlying
            // connection.
            response.body?.close()
            Logger.warn("IDE ${toolInstance.channel.installationDirectory} has returned an invalid response. Response code=${response.code}")
            return LoadedPlugins.Unknown
        }

        // The use block closes the source after reading, and Unknown is returned if the body
        // yields no string.
        val responseString = response.body?.source()?.use { httpUtilsConnector.readResponseString(it) }
        if (responseString == null) { return LoadedPlugins.Unknown }

        val loadedPluginsData = try {
            httpUtilsConnector.json.decodeFromString<LoadedPluginsData>(responseString)
        } catch (e: IllegalArgumentException) {
            Logger.warn("IDE ${toolInstance.channel.installationDirectory} has returned an unexpected response: ${e.message}")
            return LoadedPlugins.Unknown
        }
        val loadedPlugins = loadedPluginsData.loadedPlugins
            .map {
                LoadedPluginInfo(
                    pluginId = it.pluginId,
                    pluginVersion = it.pluginVersion,
                    vendor = it.vendor,
                    origin = Origin.fromString(it.origin),
                    channel = it.channel,
                )
            }
            .associateBy { it.pluginId }

        return LoadedPlugins.Known(loadedPlugins, loadedPluginsData.apiVersion)
    }

    /**
     * apiVersion falls back to 1 when the JSON omits it, so older responses still decode.
     */
    @Serializable
    data class LoadedPluginsData(val loadedPlugins: List<LoadedPlugin>, val apiVersion: Long = 1L)

    /**
     * Data class for loaded plugin deserialization from json.
     *
     * @property pluginId           The plugin identifier.
     * @property pluginVersion      The plugin version.
     * @property vendor             The vendor of the plugin.
     * @property origin             The origin of the plugin.
     * @property channel            The channel of the plugin origin.
     */
    @Serializable
    data class LoadedPlugin(
        val pluginId: PluginId,
        val pluginVersion: BuildNumber,
        val vendor: String? = null,
        val origin: String? = null,
        val channel: String? = null,
    )
}
