/*
 * Serializable language record in which name and gitHubName, the latter read from the github_name
 * key, default to empty when missing.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportedLanguage(
    val id: String,
    val name: String = "",
    @SerialName("github_name") val gitHubName: String = ""
)
