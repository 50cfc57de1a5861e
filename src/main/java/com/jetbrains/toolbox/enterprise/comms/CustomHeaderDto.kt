/*
 * Serializable name and value pair for one custom header entry.
 */
package com.jetbrains.toolbox.enterprise.comms

import kotlinx.serialization.Serializable

@Serializable
data class CustomHeaderDto(val name: String, val value: String)
