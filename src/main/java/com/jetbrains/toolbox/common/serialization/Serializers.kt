package com.jetbrains.toolbox.common.serialization

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import okio.Path
import okio.Path.Companion.toPath

/** A [Duration] as a whole number of milliseconds, the form the settings file uses. */
object DurationAsWholeMillisecondsSerializer : KSerializer<Duration> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.jetbrains.toolbox.common.serialization.DurationAsWholeMilliseconds", PrimitiveKind.LONG)

    override fun serialize(encoder: Encoder, value: Duration) = encoder.encodeLong(value.inWholeMilliseconds)

    override fun deserialize(decoder: Decoder): Duration = decoder.decodeLong().milliseconds
}

/** An [Instant] as whole seconds since the epoch, as tokens and headers carry it. */
object InstantAsEpochSecondsSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.jetbrains.toolbox.common.serialization.InstantAsEpochSeconds", PrimitiveKind.LONG)

    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeLong(value.epochSeconds)

    override fun deserialize(decoder: Decoder): Instant = Instant.fromEpochSeconds(decoder.decodeLong())
}

/** The older [kotlinx.datetime.Instant] as whole seconds since the epoch, as the settings file keeps a failed update's time. */
object DeprecatedInstantAsEpochSecondsSerializer : KSerializer<kotlinx.datetime.Instant> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.jetbrains.toolbox.common.serialization.DeprecatedInstantAsEpochSeconds", PrimitiveKind.LONG)

    override fun serialize(encoder: Encoder, value: kotlinx.datetime.Instant) = encoder.encodeLong(value.epochSeconds)

    override fun deserialize(decoder: Decoder): kotlinx.datetime.Instant = kotlinx.datetime.Instant.fromEpochSeconds(decoder.decodeLong())
}

/** An okio [Path] as its string form. */
object OkioPathSerializer : KSerializer<Path> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.jetbrains.toolbox.common.serialization.OkioPath", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Path) = encoder.encodeString(value.toString())

    override fun deserialize(decoder: Decoder): Path = decoder.decodeString().toPath()
}
