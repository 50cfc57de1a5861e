/*
 * Stores a Path in serialized data as its plain string and rebuilds it with Path.of, so the value
 * resolves against the default file system of the reading process.
 */
package com.jetbrains.toolbox.ex.serialization

import java.nio.file.Path
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A file-system path as its string form. */
object PathSerializer : KSerializer<Path> {
    override val descriptor = PrimitiveSerialDescriptor("com.jetbrains.toolbox.ex.serialization.PathSerializer", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Path) = encoder.encodeString(value.toString())

    /**
     * A stored string that the default file system cannot parse makes decoding throw.
     */
    override fun deserialize(decoder: Decoder): Path = Path.of(decoder.decodeString())
}
