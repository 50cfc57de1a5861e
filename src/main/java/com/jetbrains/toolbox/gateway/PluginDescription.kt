package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable

/** What the plugins page shows about a plugin; cached on disk as JSON beside the installed plugin. */
@Serializable
data class PluginDescription(
    val name: String,
    val description: String,
    val organization: PluginOrganization?,
    val authors: List<PluginAuthor>,
    val sourceCodeUrl: String?,
)

@Serializable
data class PluginOrganization(val name: String, val url: String?)

@Serializable
data class PluginAuthor(val name: String, val link: String?)
