/*
 * Lets kotlinx.serialization store a File as a string and rebuild it from that string.
 */
package com.jetbrains.toolbox.common.serialization

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object FileSerializer : KSerializer<File> {
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor("java.io.File")

  override fun deserialize(decoder: Decoder): File {
    return File(decoder.decodeString())
  }

  override fun serialize(encoder: Encoder, value: File) {
    // A relative File is resolved against the working directory here, so reading it back yields an
    // absolute path.
    encoder.encodeString(value.absolutePath)
  }
}
