package com.jetbrains.toolbox.network.dynamicHeaders

import kotlinx.serialization.Serializable

/**
 * A header name and value.
 */
@Serializable
data class DynamicHeaderScriptDto(val name: String, val value: String)
