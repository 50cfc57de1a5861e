/*
 * Serializable record pairing an id with optional rules and build ranges.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * When decoding, absent rules become null and absent builds become an empty list.
 */
@Serializable
data class WhitelistGroup(val id: String, val rules: Rules? = null, val builds: List<BuildRange> = emptyList())
