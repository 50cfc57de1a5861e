/*
 * Holds what is needed to install one plugin as a kotlinx.serialization type: a URL, its
 * enterprise setting, and an optional version, channel, source and metadata.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannel
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSource
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, url and the "pluginData" key are required. Any other missing key falls back to
 * its default, so channel becomes stable and the rest become null. BuildNumberSerializer reads and
 * writes version.
 */
@Serializable
data class PluginInstallDataV2(
    val url: String,
    @SerialName("pluginData")
    val enterpriseSetting: EnterpriseSetting,
    @Serializable(with = BuildNumberSerializer::class)
    val version: BuildNumber? = null,
    val channel: EnterprisePluginChannel = EnterprisePluginChannel.stable,
    val source: EnterprisePluginSource? = null,
    val metadata: PluginMetadata? = null,
)
