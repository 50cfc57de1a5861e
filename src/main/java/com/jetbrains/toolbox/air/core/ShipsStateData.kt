/*
 * Persisted ship state keyed by ship id, with custom serializers for keys and values.
 */
package com.jetbrains.toolbox.air.core

import kotlinx.serialization.Serializable

@Serializable
data class ShipsStateData(
    val ships: Map<@Serializable(with = ShipIdSerializer::class) ShipId, @Serializable(with = RecentShipInfoSerializer::class) RecentShipInfo>,
)
