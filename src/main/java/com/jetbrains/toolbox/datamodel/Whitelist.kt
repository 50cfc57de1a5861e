/*
 * Serializable whitelist model; only groups is required when decoding, while rules and version
 * fall back to defaults.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class Whitelist(
    val groups: List<WhitelistGroup>,
    val rules: Rules? = null,
    val version: String = "",
)
