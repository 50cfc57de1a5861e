/*
 * Serializable name-value pair describing one custom header; both fields are required.
 */
package com.jetbrains.toolbox.enterprise.comms

import kotlinx.serialization.Serializable

@Serializable
data class DynamicCustomHeaderDto(val name: String, val value: String)
