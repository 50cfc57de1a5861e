package com.jetbrains.toolbox.air.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement

/** The id of a ship in Air's recent-ships file. */
@JvmInline
value class ShipId(val value: String)

object ShipIdSerializer : KSerializer<ShipId> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ShipId", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: ShipId) = encoder.encodeString(value.value)
    override fun deserialize(decoder: Decoder): ShipId = ShipId(decoder.decodeString())
}

/** The bundle a ship runs, kept as written. */
@Serializable
@JvmInline
value class ShipDescriptor(val json: JsonElement)

/** The saved state of a ship: its [data] holds name, locations, workspaceId, lastLoadedTime… */
data class ShipState(val data: Map<String, String>)

/** A ship Air opened recently. */
data class RecentShipInfo(
    val shipType: String,
    val shipParams: String,
    val shipState: ShipState,
    val shipBundleDescriptor: ShipDescriptor?,
    val meta: Map<String, String>,
)

/** Reads and writes [RecentShipInfo] in the form of [RecentShipInfoSerializable]. */
object RecentShipInfoSerializer : KSerializer<RecentShipInfo> {
    private val serializer = RecentShipInfoSerializable.serializer()
    override val descriptor: SerialDescriptor = serializer.descriptor

    override fun serialize(encoder: Encoder, value: RecentShipInfo) = encoder.encodeSerializableValue(
        serializer,
        RecentShipInfoSerializable(value.shipType, value.shipParams, value.shipState.data, value.shipBundleDescriptor, value.meta),
    )

    override fun deserialize(decoder: Decoder): RecentShipInfo = decoder.decodeSerializableValue(serializer).let {
        RecentShipInfo(it.shipType, it.shipParams, ShipState(it.shipState), it.shipBundleDescriptor, it.meta)
    }
}
