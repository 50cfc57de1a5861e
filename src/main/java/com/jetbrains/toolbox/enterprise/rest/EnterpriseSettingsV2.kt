package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import okhttp3.HttpUrl
import kotlin.reflect.KClass

@Serializable
data class VmOptionsV2(val enterpriseVmOptions: List<EnterpriseVmOption> = emptyList())

@Serializable
data class DisabledPluginOptionsV2(
    val disabled: List<EnterpriseSetting> = emptyList(),
    val notDisabled: List<EnterpriseSetting> = emptyList(),
)

@Serializable
data class EnabledPluginOptionsV2(val autoInstalled: List<PluginInstallDataV2> = emptyList())

/** A date after which the tool may no longer be used, and why. */
@Serializable
data class ToolNotification(val deadline: Instant, val description: String)

@Serializable
data class ToolNotifications(val ideExpiration: ToolNotification? = null, val userIsDisabledByLimits: Boolean = false)

/** What the organisation sets for one tool build. */
@Serializable
data class ToolV2(
    val toolId: ToolId,
    @Serializable(with = BuildNumberSerializer::class)
    val build: BuildNumber,
    val ideMode: EnterpriseIdeMode? = null,
    val vmOptions: VmOptionsV2 = VmOptionsV2(),
    val disabledPlugins: DisabledPluginOptionsV2 = DisabledPluginOptionsV2(),
    val enabledPlugins: EnabledPluginOptionsV2 = EnabledPluginOptionsV2(),
    val toolboxSettings: EnterpriseToolboxSettings? = null,
    val notifications: ToolNotifications = ToolNotifications(),
    val pluginRules: List<PluginRule>? = null,
    /** VS Code-like editors: the extensions ("<publisher>.<name>") to install and the user settings to write. */
    val autoinstalledExtensions: List<String>? = null,
    val vscodeSettings: Map<String, JsonElement>? = null,
) {
    /** One line for the log; [trim] shortens long lists to their sizes. */
    fun buildDescription(trim: Boolean = true): String {
        fun <T> List<T>.shown() = if (trim && size > 5) "${take(5)}…(${size})" else toString()
        return "ToolV2(toolId=$toolId, build=$build, ideMode=$ideMode, vmOptions=${vmOptions.enterpriseVmOptions.shown()}, " +
            "disabled=${disabledPlugins.disabled.shown()}, notDisabled=${disabledPlugins.notDisabled.shown()}, " +
            "autoInstalled=${enabledPlugins.autoInstalled.shown()}, pluginRules=${pluginRules?.shown()}, notifications=$notifications)"
    }
}

/** A tool the organisation installs on every machine. */
@Serializable
data class AutoInstalledToolV2(
    val toolId: ToolId,
    @Serializable(with = BuildNumberSerializer::class)
    val build: BuildNumber? = null,
)

/** A service the organisation offers; the "type" field selects the kind. Sealed, so the services cache knows every kind. */
@Serializable
sealed class ServiceV2

@Serializable
@SerialName("cwm")
data class CwmServiceV2(val url: String) : ServiceV2()

@Serializable
@SerialName("license-vault")
data class LicenseVaultServiceV2(val url: String) : ServiceV2()

@Serializable
@SerialName("ai")
data class AiServiceV2(val url: String) : ServiceV2()

@Serializable
@SerialName("data-collection")
data class DataCollectionServiceV2(val url: String) : ServiceV2()

/** A kind this program does not know yet. */
@Serializable
@SerialName("unknown")
data object UnknownServiceV2 : ServiceV2()

@Serializable
data class EnterpriseV2SettingsResponse(
    val tools: List<ToolV2> = emptyList(),
    val autoInstalledTools: List<AutoInstalledToolV2> = emptyList(),
    val services: List<ServiceV2> = emptyList(),
)

/** The first server format: only additions of VM options and plain plugin id lists. */
@Serializable
data class EnterpriseV1SettingsResponse(
    val tools: List<ToolV1> = emptyList(),
    val services: List<ServiceV2> = emptyList(),
)

@Serializable
data class ToolV1(
    val toolId: ToolId,
    @Serializable(with = BuildNumberSerializer::class)
    val build: BuildNumber,
    val vmOptions: VmOptions = VmOptions(),
    val disabledPlugins: DisabledPlugins = DisabledPlugins(),
    val enabledPlugins: EnabledPlugins = EnabledPlugins(),
    val toolboxSettings: EnterpriseToolboxSettings? = null,
    val notifications: ToolNotifications = ToolNotifications(),
) {
    @Serializable
    data class VmOptions(val vmOptionsToAdd: List<String> = emptyList())

    @Serializable
    data class DisabledPlugins(val disabledPluginIds: List<String> = emptyList(), val notDisabledPluginIds: List<String> = emptyList())

    @Serializable
    data class EnabledPlugins(val autoInstalledPlugins: List<AutoInstalledPlugin> = emptyList())

    @Serializable
    data class AutoInstalledPlugin(
        val url: String,
        val pluginId: PluginId,
        @Serializable(with = BuildNumberSerializer::class)
        val version: BuildNumber? = null,
    )
}

/** The answer to one settings request, keyed by the tool build it applies to. */
data class ToolOptions(
    val toolOptions: Map<AppTypeAndBuild, ToolV2>,
    val autoInstalledTools: List<AutoInstalledToolV2>,
    val services: List<ServiceV2>,
)

/**
 * The options of [appTypeAndBuild] in [ideMode]: an entry for that mode wins over one for every mode (no ideMode);
 * a tool the server did not mention gets empty options.
 */
fun Map<AppTypeAndBuild, ToolV2>.getToolOptionsByAppTypeAndBuildIdeModeAware(appTypeAndBuild: AppTypeAndBuild, ideMode: EnterpriseIdeMode): ToolV2 {
    val key = appTypeAndBuild.copy(fullVersion = null)
    return get(key.copy(ideMode = ideMode))
        ?: get(key.copy(ideMode = null))
        ?: ToolV2(appTypeAndBuild.toolId, appTypeAndBuild.build)
}

/** The organisation's settings of tools, as the organisation server serves them. */
interface EnterpriseToolOptionsProvider {
    suspend fun getToolOptions(tools: List<AppTypeAndBuild>): ToolOptions?
    suspend fun <S : ServiceV2> getService(serviceClass: KClass<S>): S?
}

suspend inline fun <reified S : ServiceV2> EnterpriseToolOptionsProvider.getService(): S? = getService(S::class)

/** GET <server>/api/feature-flags. */
@Serializable
data class FeatureFlags(val items: List<FeatureFlag> = emptyList()) {
    @Serializable
    data class FeatureFlag(val id: String, val enabled: Boolean)
}
