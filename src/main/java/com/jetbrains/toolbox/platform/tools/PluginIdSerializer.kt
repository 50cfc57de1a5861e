/*
 * Converts PluginId to and from a bare string. Decoding reads the string through
 * InterningStringSerializer and then passes it, with the PluginId constructor, to a shared cache
 * that returns the PluginId to use. Encoding writes the id directly, so a value reads back equal
 * to what was written.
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
 * Deserialized [PluginId] instances with the same value are interned into a shared cache
 * so they take less place in memory.
 */
object PluginIdSerializer : KSerializer<PluginId> {

    private val cache = WeakInterningCache<PluginId>()

    /**
     * A primitive string descriptor means formats such as JSON store a plain string, not an object
     * with an id field.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("PluginId", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): PluginId {
        val internedString = InterningStringSerializer.deserialize(decoder)
        // The constructor reference is passed to the cache, which decides whether a new PluginId
        // is built.
        return cache.intern(internedString, ::PluginId)
    }

    override fun serialize(encoder: Encoder, value: PluginId) {
        encoder.encodeString(value.id)
    }

}
