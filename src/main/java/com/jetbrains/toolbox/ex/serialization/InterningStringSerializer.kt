package com.jetbrains.toolbox.ex.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Decodes strings through [String.intern], so the many repeats in a large feed (language names, flavours, ids) share
 * one instance.
 */
object InterningStringSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.jetbrains.toolbox.ex.serialization.InterningString", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String = decoder.decodeString().intern()

    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)
}
