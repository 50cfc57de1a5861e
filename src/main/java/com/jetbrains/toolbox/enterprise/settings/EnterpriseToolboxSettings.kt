/*
 * Declares the serializable settings model that an organisation uses to manage the Toolbox app,
 * decoded with kotlinx.serialization. Most options are wrapped in EnterpriseToolboxSetting and
 * default to null, which lets a reader tell an absent option from one that was set. Two interval
 * options are read from JSON keys ending in "Seconds" and converted through
 * DurationAsWholeSecondsSerializer. Free-form data is kept as raw JsonElement values or as nested
 * plugin maps keyed by strings.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlin.time.Duration

/**
 * When a key is missing from the input, the property's default is used. For example, JSON without
 * "showServicesTab" gives EnterpriseToolboxSetting(true, false), while JSON without
 * "multiWindowMode" gives null. The settingsUpdateInterval property is read from the key
 * "settingsUpdateIntervalSeconds".
 */
@Serializable
data class EnterpriseToolboxSettings(
    val sendAnonymousUserStatistics: EnterpriseToolboxSetting<Boolean>? = null,
    val updateToolsAutomatically: EnterpriseToolboxSetting<Boolean>? = null,
    val updateToolboxAutomatically: EnterpriseToolboxSetting<Boolean>? = null,
    @SerialName("settingsUpdateIntervalSeconds")
    val settingsUpdateInterval: EnterpriseToolboxSetting<@Serializable(DurationAsWholeSecondsSerializer::class) Duration>? = null,
    @SerialName("forcedSettingsUpdateIntervalSeconds")
    val forcedSettingsUpdateInterval: EnterpriseToolboxSetting<@Serializable(DurationAsWholeSecondsSerializer::class) Duration>? = null,
    val showServicesTab: EnterpriseToolboxSetting<Boolean> = EnterpriseToolboxSetting(true, false),
    val showJetBrainsAccountLogin: EnterpriseToolboxSetting<Boolean> = EnterpriseToolboxSetting(true, false),
    val customSettings: Map<String, JsonElement> = emptyMap(),
    val enableGatewayIntegration: EnterpriseToolboxSetting<Boolean>? = null,
    val enableToolboxPlugins: EnterpriseToolboxSetting<Boolean>? = null,
    val allowUnmanagedIdeInstallation: EnterpriseToolboxSetting<Boolean> = EnterpriseToolboxSetting(false, false),
    val blockTbaWhenReLoginRequired: EnterpriseToolboxSetting<Boolean>? = null,
    val updateToolboxPluginsAutomatically: EnterpriseToolboxSetting<Boolean>? = null,
    val multiWindowMode: EnterpriseToolboxSetting<Boolean>? = null,
    val pluginSettings: Map<String, Map<String, ToolboxPluginSettingsPayload>>? = null,
    val dynamicCustomHeadersSettings: EnterpriseToolboxSetting<DynamicCustomHeadersSettings?> = EnterpriseToolboxSetting(null, false),
)

/** The organisation's script that makes custom request headers, and the response header that tells they expired. */
@Serializable
data class DynamicCustomHeadersSettings(
    val generatorPath: String? = null,
    val unauthorizedResponseHeaderName: String? = null,
    val unauthorizedResponseHeaderValue: String? = null,
)
