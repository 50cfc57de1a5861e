/*
 * Converts ToolId to and from a bare string. Decoding reads the string through
 * InterningStringSerializer and then asks a shared cache for the ToolId to use, passing the ToolId
 * constructor along. Encoding writes value directly, which keeps ToolIdSerializer symmetric with
 * deserialize.
 */
package com.jetbrains.toolbox.platform.tools

import com.jetbrains.toolbox.ex.serialization.InterningStringSerializer
import com.jetbrains.toolbox.ex.serialization.WeakInterningCache
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Deserialized [ToolId] instances with the same value are interned into a shared cache
 * so they take less place in memory.
 */
object ToolIdSerializer : KSerializer<ToolId> {

    private val cache = WeakInterningCache<ToolId>()

    /**
     * A primitive string descriptor means formats store a ToolId as a plain string, for example as
     * a JSON map key.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ToolId", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): ToolId {
        val internedString = InterningStringSerializer.deserialize(decoder)
        // The cache gets the constructor reference and decides whether to build a new ToolId.
        return cache.intern(internedString, ::ToolId)
    }

    override fun serialize(encoder: Encoder, value: ToolId) {
        encoder.encodeString(value.value)
    }

}
