/*
 * Serializable vendor record whose name defaults to empty when omitted.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class Vendor(
    val id: String,
    val name: String = ""
)
