/*
 * Serializable model of per-build IntelliJ settings that converts itself into the feed package's
 * class of the same name.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.LocalizationPluginInfo
import kotlinx.serialization.Serializable

/**
 * Only userVmOptionsPath must be present when deserializing; other fields default to empty values.
 */
@Serializable
data class IntelliJBuildProperties(
    val userVmOptionsPath: String,
    val incompatibleVmOptions: Set<String> = setOf(),
    val defaultConfigDirectories: IDEDirectories = IDEDirectories(),
    val localizationPlugins: Map<String, LocalizationPluginInfo> = mapOf()
) {

    object Factory

    /**
     * Fields pass through unchanged except defaultConfigDirectories, which converts itself.
     */
    fun toFeedType() =
        com.jetbrains.toolbox.feed.IntelliJBuildProperties(
            userVmOptionsPath = userVmOptionsPath,
            incompatibleVmOptions = incompatibleVmOptions,
            defaultConfigDirectories = defaultConfigDirectories.toFeedType(),
            localizationPlugins = localizationPlugins
        )
}
