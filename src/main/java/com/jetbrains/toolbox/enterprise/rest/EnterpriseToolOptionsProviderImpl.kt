/*
 * Fetches per-tool enterprise settings from a TBE server and turns them into ToolOptions, and
 * looks up services already held in a cache. getToolOptions checks for an active account and
 * machine config, adds a product-code-prefixed full version to each tool it can resolve, posts the
 * request, drops VM options whose values contain a newline, and keys the resulting tools by
 * AppTypeAndBuild. Parsing tries the v2 response shape first and falls back to v1, converting each
 * v1 tool into a ToolV2. One shared Json instance encodes requests and decodes both response
 * shapes. Any exception in getToolOptions is logged and turned into a null result.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.enterprise.settings.ProvisionMode
import com.jetbrains.toolbox.enterprise.settings.VmOptionValue
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.withSession
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull
import kotlin.reflect.KClass
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class EnterpriseToolOptionsProviderImpl(
    private val downloadManager: DownloadManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val availableToolsFacade: AvailableToolsFacade,
    private val serviceCache: EnterpriseServiceCache
) : EnterpriseToolOptionsProvider {

    /**
     * ignoreUnknownKeys and coerceInputValues let decoding succeed when the server sends extra
     * fields or values that do not fit a property with a default. classDiscriminator "type" names
     * the JSON field that selects the polymorphic subclass.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
        coerceInputValues = true
        encodeDefaults = true
        classDiscriminator = "type"
        decodeEnumsCaseInsensitive = true

        // Each hierarchy registers a defaultDeserializer, so an unrecognised "type" value decodes
        // into that hierarchy's Unknown variant instead of failing the whole response.
        serializersModule = SerializersModule {
            polymorphic(ServiceV2::class) {
                subclass(CwmServiceV2::class, CwmServiceV2.serializer())
                subclass(LicenseVaultServiceV2::class, LicenseVaultServiceV2.serializer())
                subclass(AiServiceV2::class, AiServiceV2.serializer())
                subclass(DataCollectionServiceV2::class, DataCollectionServiceV2.serializer())
                defaultDeserializer { UnknownServiceV2.serializer() }
            }
            polymorphic(PluginMetadata::class) {
                subclass(PluginMetadata.TbePluginMetadata::class, PluginMetadata.TbePluginMetadata.serializer())
                subclass(PluginMetadata.RedirectPluginMetadata::class, PluginMetadata.RedirectPluginMetadata.serializer())
                subclass(PluginMetadata.NotFoundPluginMetadata::class, PluginMetadata.NotFoundPluginMetadata.serializer())
                defaultDeserializer { PluginMetadata.UnknownMetadata.serializer() }
            }
            polymorphic(PluginRule::class) {
                subclass(PluginRule.AllPluginsRule::class, PluginRule.AllPluginsRule.serializer())
                subclass(PluginRule.SinglePluginRule::class, PluginRule.SinglePluginRule.serializer())
                subclass(PluginRule.VendorPluginRule::class, PluginRule.VendorPluginRule.serializer())
                subclass(PluginRule.InternalPluginsRule::class, PluginRule.InternalPluginsRule.serializer())
                defaultDeserializer { PluginRule.UnknownPluginRule.serializer() }
            }
            polymorphic(SinglePluginTypeRule::class) {
                subclass(SinglePluginTypeRule.BundledPluginTypeRule::class, SinglePluginTypeRule.BundledPluginTypeRule.serializer())
                subclass(SinglePluginTypeRule.InternalRepositoryRule::class, SinglePluginTypeRule.InternalRepositoryRule.serializer())
                subclass(SinglePluginTypeRule.MarketplacePluginTypeRule::class, SinglePluginTypeRule.MarketplacePluginTypeRule.serializer())
                defaultDeserializer { SinglePluginTypeRule.UnknownPluginTypeRule.serializer() }
            }
            polymorphic(InternalRepositoryVersion::class) {
                subclass(InternalRepositoryVersion.AllInternalRepositoryVersion::class, InternalRepositoryVersion.AllInternalRepositoryVersion.serializer())
                subclass(InternalRepositoryVersion.LatestInternalRepositoryVersion::class, InternalRepositoryVersion.LatestInternalRepositoryVersion.serializer())
                subclass(InternalRepositoryVersion.SpecificInternalRepositoryVersion::class, InternalRepositoryVersion.SpecificInternalRepositoryVersion.serializer())
                defaultDeserializer { InternalRepositoryVersion.UnknownInternalRepositoryVersion.serializer() }
            }
            polymorphic(MarketplaceVersion::class) {
                subclass(MarketplaceVersion.AllMarketplaceVersion::class, MarketplaceVersion.AllMarketplaceVersion.serializer())
                subclass(MarketplaceVersion.LatestMarketplaceVersion::class, MarketplaceVersion.LatestMarketplaceVersion.serializer())
                subclass(MarketplaceVersion.CustomMarketplaceVersion::class, MarketplaceVersion.CustomMarketplaceVersion.serializer())
                defaultDeserializer { MarketplaceVersion.UnknownMarketplaceVersion.serializer() }
            }
        }
    }

    /**
     * Returns null when there is no active account, no machine config, a network failure, or a
     * body that matches neither response shape.
     */
    override suspend fun getToolOptions(tools: List<AppTypeAndBuild>): ToolOptions? {
        return try {
            val machineConfig = assertConfigAndAccount()
            val tbeServerUrl = machineConfig.tbeServerUrl

            Logger.info("Retrieving TBE options for $tools")

            // For example, a tool whose info reports productCode "IU" and whose build is "241.1"
            // gets fullVersion "IU-241.1". Tools with no matching info or no product code are sent
            // unchanged.
            val toolsWithFullVersions = tools.map { tool ->
                val toolInfo = availableToolsFacade.tools.queryToolInfoOrNull(ToolPredicate.ByToolId(tool.toolId))
                val productCode = toolInfo?.intelliJProperties?.productCode
                if (productCode != null) {
                    tool.copy(fullVersion = "$productCode-${tool.build}")
                } else {
                    tool
                }
            }

            val reqData = enterpriseSettingsRequest(toolsWithFullVersions, fullVersions = true)
            val response = requestSettings(tbeServerUrl, reqData)

            // Filtering happens before keying, so callers never see a VM option value that
            // contains a newline.
            val validatedResponseTools = validateVmOptions(response.tools)

            // Keys come from the response, not from the request. A tool converted from a v1
            // response has a null ideMode in its key. If two response tools share a key,
            // associateBy keeps the last one.
            val toolsMap = validatedResponseTools.associateBy { tool -> AppTypeAndBuild(tool.toolId, tool.build, ideMode = tool.ideMode) }
            ToolOptions(toolsMap, response.autoInstalledTools, response.services)
        } catch (e: Exception) {
            Logger.warn(e, "Retrieving TBE options for $tools failed. ${e.message}")
            null
        }
    }

    // Drops VM options whose values contain a newline.
    private fun validateVmOptions(tools: List<ToolV2>): List<ToolV2> = tools.map { tool ->

        val (escapedVmOptions, dangerousVmOptions) = tool.vmOptions.enterpriseVmOptions.partition { !it.option.value.contains("\n") }
        // Before logging, each newline is replaced with a literal backslash-n, so each rejected
        // value stays on one log line.
        if (dangerousVmOptions.isNotEmpty()) {
            val optionValues = dangerousVmOptions.map { it.option.value.replace("\n", "\\n") }
            Logger.info("Filtered out unescaped VmOptions: $optionValues")
        }

        // Only enterpriseVmOptions is replaced; the copies keep every other field of the tool and
        // of its VM options.
        val filteredVmOptions = tool.vmOptions.copy(enterpriseVmOptions = escapedVmOptions)
        tool.copy(vmOptions = filteredVmOptions)
    }

    /**
     * Both checks throw IllegalArgumentException with a short message. getToolOptions catches it,
     * so a signed-out user or a missing config produces null.
     */
    private fun assertConfigAndAccount(): TbeMachineConfig {
        requireNotNull(enterpriseAccountProvider.activeAccount.value) { "Missing account" }
        return requireNotNull(enterpriseConfigManager.config.value?.machineConfig) { "Missing machine config" }
    }

    /**
     * Makes no network request. It returns the first cached service that is an instance of
     * serviceClass, or null when the cache holds none.
     */
    override suspend fun <S : ServiceV2> getService(serviceClass: KClass<S>): S? {
        return serviceCache.cache.value.filterIsInstance(serviceClass.java).firstOrNull()
    }


    /**
     * Posts the request as JSON to the server's settings endpoint with the client's User-Agent.
     * The same Json instance also decodes the reply, so the encode and decode settings stay in
     * step.
     */
    private suspend fun requestSettings(tbeServerUrl: String, reqData: EnterpriseSettingsRequest): EnterpriseV2SettingsResponse {
        val request = Request.Builder()
            .post(json.encodeToString(reqData).toRequestBody("application/json".toMediaType()))
            .url("$tbeServerUrl/api/tools/settings")
            .header("User-Agent", Build.userAgent)
            .build()
        return downloadManager.withSession {
            // use closes the response after the body has been read. A missing body throws
            // IllegalStateException. A body that getResponse cannot parse in either shape throws
            // IllegalArgumentException.
            downloadManager.execute(request).use { response ->
                requireNotNull(getResponse(checkNotNull(response.body)))
            }
        }
    }

    /**
     * Returns null only when the text parses as neither the v2 nor the v1 response.
     */
    internal fun getResponse(response: ResponseBody): EnterpriseV2SettingsResponse? {
        // The body can be read only once, so it is kept as a string that both decode attempts can
        // parse.
        val responseBody = response.charStream().use { it.readText() }

        try {
            return json.decodeFromString<EnterpriseV2SettingsResponse>(responseBody)
        } catch (e: Exception) {
            Logger.warn("Could not parse to new response, using fallback to v1: $e")
            // The return inside this catch exits getResponse itself, not just the try expression.
            val oldResponse = try {
                json.decodeFromString<EnterpriseV1SettingsResponse>(responseBody)
            } catch (e: Exception) {
                Logger.warn("Could not parse to v1 response: $e")
                return null
            }

            // Each v1 tool maps to exactly one ToolV2, so the order and count of tools stay the
            // same.
            val tools = oldResponse.tools.map { oldTool: ToolV1 ->
                val vmOptions = VmOptionsV2(
                    enterpriseVmOptions = oldTool.vmOptions.vmOptionsToAdd.map {
                        // Every v1 option to add becomes an enterprise VM option with provision
                        // mode ADD_ONCE.
                        EnterpriseVmOption(VmOptionValue(it), ProvisionMode.ADD_ONCE)
                    }
                )
                // Disabled and not-disabled plugin ids are converted the same way, each into
                // EnterpriseSetting(id, false, null); only the list they land in differs.
                val disabledPluginOptions = DisabledPluginOptionsV2(
                    disabled = oldTool.disabledPlugins.disabledPluginIds.map {
                        EnterpriseSetting(it, false, null)
                    },
                    notDisabled = oldTool.disabledPlugins.notDisabledPluginIds.map {
                        EnterpriseSetting(it, false, null)
                    }
                )
                // The URL and version of each auto-installed plugin carry over unchanged. The
                // plugin id is wrapped in an EnterpriseSetting with the same false and null
                // arguments.
                val enabledPluginOptions = EnabledPluginOptionsV2(
                    autoInstalled = oldTool.enabledPlugins.autoInstalledPlugins.map {
                        PluginInstallDataV2(
                            url = it.url,
                            enterpriseSetting = EnterpriseSetting(it.pluginId.id, false, null),
                            version = it.version
                        )
                    }
                )
                // v1 tools have no IDE mode, so ideMode is null here. Toolbox settings and
                // notifications pass through as they are.
                ToolV2(
                    toolId = oldTool.toolId,
                    build = oldTool.build,
                    ideMode = null,
                    vmOptions = vmOptions,
                    disabledPlugins = disabledPluginOptions,
                    enabledPlugins = enabledPluginOptions,
                    toolboxSettings = oldTool.toolboxSettings,
                    notifications = oldTool.notifications,
                )
            }

            val services = oldResponse.services
            // Only tools and services are given. Every other field, including autoInstalledTools,
            // takes the EnterpriseV2SettingsResponse default.
            return EnterpriseV2SettingsResponse(tools, services = services)
        }
    }
}
