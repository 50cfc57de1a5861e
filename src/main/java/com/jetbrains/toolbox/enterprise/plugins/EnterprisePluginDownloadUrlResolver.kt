/*
 * Builds the download URL for a plugin archive on the IDE Services server. The first overload
 * fixes the path to the plugin's archive endpoint and delegates to the second. The second resolves
 * that path against the configured server URL, adds the enterprise settings request, and then adds
 * query parameters for product, version, tool, build, plugin version, channels and source. It
 * returns null when either the server URL or the plugin path cannot be parsed.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.enterprise.rest.addEnterpriseSettingsRequest
import com.jetbrains.toolbox.enterprise.rest.enterpriseSettingsRequest
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.platform.tools.ToolId
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class EnterprisePluginDownloadUrlResolver {

    /**
     * Returns a URL to download a plugin archive.
     */
    fun resolveUrl(
        config: TbeMachineConfig,
        toolId: ToolId,
        buildNumber: BuildNumber,
        productCode: String?,
        pluginId: PluginId,
        pluginVersion: BuildNumber?,
        pluginChannel: EnterprisePluginChannel,
        pluginSource: String?
    ): HttpUrl? {
        // The path begins with "/", so resolving it keeps only the scheme, host and port of the
        // server URL and replaces any path the server URL has.
        return resolveUrl(
            config = config,
            toolId = toolId,
            buildNumber = buildNumber,
            productCode = productCode,
            pluginUrl = "/api/plugins/$pluginId/archive",
            pluginVersion = pluginVersion,
            pluginChannel = pluginChannel,
            pluginSource = pluginSource
        )
    }

    /**
     * Returns a URL to download a plugin archive, resolved against the JetBrains IDE Services URL.
     */
    fun resolveUrl(
        config: TbeMachineConfig,
        toolId: ToolId,
        buildNumber: BuildNumber,
        productCode: String?,
        pluginUrl: String,
        pluginVersion: BuildNumber?,
        pluginChannel: EnterprisePluginChannel,
        pluginSource: String?
    ): HttpUrl? {
        // The semantic build number is computed once and reused for both the version and build
        // parameters.
        val semVerBuildNumber = buildNumber.semVersion()

        // toHttpUrlOrNull returns null for malformed or non-http(s) strings, so a bad
        // configuration yields null instead of an exception.
        val url = config.tbeServerUrl.toHttpUrlOrNull() ?: run {
            Logger.warn("Failed to parse JetBrains IDE Services URL: ${config.tbeServerUrl}")
            return null
        }

        val downloadUrl = url.newBuilder(pluginUrl) ?: run {
            Logger.warn("Failed to parse or resolve plugin installation URL: $pluginUrl")
            return null
        }

        return downloadUrl
            .addEnterpriseSettingsRequest(enterpriseSettingsRequest())
            .let {
                // With productCode "IU", the parameters are product=IU and a version made of "IU-"
                // followed by the semantic build number. Without a product code, the version is
                // the bare build number.
                if (productCode != null) {
                    it
                        .addQueryParameter("product", productCode)
                        .addQueryParameter("version", "$productCode-$semVerBuildNumber")
                } else {
                    it.addQueryParameter("version", semVerBuildNumber)
                }
            }
            .addQueryParameter("appType", toolId.value)
            .addQueryParameter("build", semVerBuildNumber)
            .addQueryParameterIfValueNotNull("pluginVersion", pluginVersion?.value)
            .apply {
                // For a non-stable channel, stable is added first and the chosen channel second,
                // giving two channel[] parameters in that order. For stable, only one is added, by
                // the call after this block.
                if (pluginChannel != EnterprisePluginChannel.stable) {
                    addQueryParameter("channel[]", EnterprisePluginChannel.stable.value)
                }
            }
            .addQueryParameterIfValueNotNull("channel[]", pluginChannel.value)
            .addQueryParameterIfValueNotNull("source", pluginSource)
            .build()
    }

    private fun HttpUrl.Builder.addQueryParameterIfValueNotNull(
        name: String,
        value: String?
    ): HttpUrl.Builder {
        // addQueryParameter returns the builder, so the elvis branch is reached only when value is
        // null. In that case the builder comes back unchanged.
        return value?.let { addQueryParameter(name, it) } ?: this
    }
}
