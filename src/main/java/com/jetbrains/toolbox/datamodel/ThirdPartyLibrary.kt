package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * One library the program ships, as listed in the resource third-party-libraries.json.
 */
@Serializable
data class ThirdPartyLibrary(
    val name: String,
    val version: String? = null,
    val license: String? = null,
    val url: String? = null,
)
