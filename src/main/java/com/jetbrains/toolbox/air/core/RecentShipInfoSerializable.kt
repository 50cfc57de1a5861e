/*
 * Serializable record of a recently opened ship; the descriptor needs a contextual serializer from
 * the serialization module and defaults to null.
 */
package com.jetbrains.toolbox.air.core

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class RecentShipInfoSerializable(
    val shipType: String,
    val shipParams: String,
    val shipState: Map<String, String>,
    @Contextual val shipBundleDescriptor: ShipDescriptor? = null,
    val meta: Map<String, String>,
)
