package com.jetbrains.toolbox.common.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** A duration as a whole number of seconds, as token lifetimes and refresh intervals come from servers. */
object DurationAsWholeSecondsSerializer : KSerializer<Duration> {
    override val descriptor = PrimitiveSerialDescriptor("common.DurationAsWholeSeconds", PrimitiveKind.LONG)
    override fun serialize(encoder: Encoder, value: Duration) = encoder.encodeLong(value.inWholeSeconds)
    override fun deserialize(decoder: Decoder): Duration = decoder.decodeLong().seconds
}
