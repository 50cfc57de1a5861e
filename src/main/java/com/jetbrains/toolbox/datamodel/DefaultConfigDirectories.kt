/*
 * Maps four directory path strings to and from the serialized keys idea.system.path,
 * idea.config.path, idea.log.path and idea.plugins.path.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any of these keys still decodes.
 */
@Serializable
data class DefaultConfigDirectories(
    @SerialName("idea.system.path") val system: String = "",
    @SerialName("idea.config.path") val config: String = "",
    @SerialName("idea.log.path") val logs: String = "",
    @SerialName("idea.plugins.path") val plugins: String = "",
)
