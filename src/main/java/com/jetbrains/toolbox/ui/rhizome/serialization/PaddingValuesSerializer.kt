/*
 * Converts Compose padding to and from a four-field serial object. It copies the padding into the
 * private Sides class and hands that to the serializer generated for Sides, so the written form,
 * the read form and the descriptor all come from Sides.
 */
package com.jetbrains.toolbox.ui.rhizome.serialization

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes [PaddingValues] as a `{ "start": ..., "top": ..., "end": ..., "bottom": ... }` object,
 * each side serialized with [DpSerializer]; start and end are read left to right.
 */
object PaddingValuesSerializer : KSerializer<PaddingValues> {
  @Serializable
  @SerialName("PaddingValues")
  private class Sides(
    @Serializable(with = DpSerializer::class) val start: Dp,
    @Serializable(with = DpSerializer::class) val top: Dp,
    @Serializable(with = DpSerializer::class) val end: Dp,
    @Serializable(with = DpSerializer::class) val bottom: Dp,
  )

  override val descriptor: SerialDescriptor = Sides.serializer().descriptor

  override fun serialize(encoder: Encoder, value: PaddingValues) {
    // Resolving with Ltr makes start the left side and end the right side, whatever layout the
    // padding came from. For example, a left of 4.dp and a right of 8.dp are written as start 4
    // and end 8.
    val sides = Sides(
      start = value.calculateStartPadding(LayoutDirection.Ltr),
      top = value.calculateTopPadding(),
      end = value.calculateEndPadding(LayoutDirection.Ltr),
      bottom = value.calculateBottomPadding(),
    )
    encoder.encodeSerializableValue(Sides.serializer(), sides)
  }

  override fun deserialize(decoder: Decoder): PaddingValues {
    val sides = decoder.decodeSerializableValue(Sides.serializer())
    // Returns relative padding, so a right-to-left layout draws the stored start (left) value on
    // its right side.
    return PaddingValues(start = sides.start, top = sides.top, end = sides.end, bottom = sides.bottom)
  }
}
