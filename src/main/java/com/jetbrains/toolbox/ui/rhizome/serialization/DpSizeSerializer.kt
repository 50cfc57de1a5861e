/*
 * Writes a DpSize as a two-element structure of width and height. Each part is encoded as a string
 * by DpSerializer. Reading accepts the elements in whatever order the format yields them and fails
 * unless both are present.
 */
package com.jetbrains.toolbox.ui.rhizome.serialization

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

/**
 * Serializes [DpSize] as a `{ "width": ..., "height": ... }` class-style object, each
 * component serialized with [DpSerializer] so infinite/NaN sentinels carry through.
 */
object DpSizeSerializer : KSerializer<DpSize> {
  /**
   * Element 0 is width and element 1 is height; serialize and deserialize both use these indices.
   */
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor("DpSize") {
    element("width", DpSerializer.descriptor)
    element("height", DpSerializer.descriptor)
  }

  override fun serialize(encoder: Encoder, value: DpSize) {
    encoder.encodeStructure(descriptor) {
      encodeSerializableElement(descriptor, 0, DpSerializer, value.width)
      encodeSerializableElement(descriptor, 1, DpSerializer, value.height)
    }
  }

  override fun deserialize(decoder: Decoder): DpSize {
    return decoder.decodeStructure(descriptor) {
      var width: Dp? = null
      var height: Dp? = null
      // Loops until DECODE_DONE, because formats may deliver fields in any order; a repeated field
      // simply overwrites the earlier value.
      loop@ while (true) {
        when (val i = decodeElementIndex(descriptor)) {
          CompositeDecoder.DECODE_DONE -> break@loop
          0 -> width = decodeSerializableElement(descriptor, 0, DpSerializer)
          1 -> height = decodeSerializableElement(descriptor, 1, DpSerializer)
          else -> error("Unexpected index: $i")
        }
      }
      // If either field never arrived, checkNotNull throws IllegalStateException naming the
      // missing field.
      DpSize(
        width = checkNotNull(width) { "Missing 'width'" },
        height = checkNotNull(height) { "Missing 'height'" },
      )
    }
  }
}
