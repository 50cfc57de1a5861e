/*
 * Stores a WindowPlacement as its constant name string and parses that exact name back. Decoding
 * is case-sensitive and rejects any other string.
 */
package com.jetbrains.toolbox.ui.rhizome.serialization

import androidx.compose.ui.window.WindowPlacement
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object WindowPlacementSerializer : KSerializer<WindowPlacement> {
  override val descriptor: SerialDescriptor =
    PrimitiveSerialDescriptor("androidx.compose.ui.window.WindowPlacement", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: WindowPlacement) {
    // Used as an expression over the enum, this when must cover every constant, so adding a
    // placement breaks compilation here.
    val id = when (value) {
      WindowPlacement.Floating -> "Floating"
      WindowPlacement.Maximized -> "Maximized"
      WindowPlacement.Fullscreen -> "Fullscreen"
    }
    encoder.encodeString(id)
  }

  override fun deserialize(decoder: Decoder): WindowPlacement {
    // Accepts exactly the strings serialize writes, so every placement survives a round trip
    // unchanged.
    return when (val id = decoder.decodeString()) {
      "Maximized" -> WindowPlacement.Maximized
      "Floating" -> WindowPlacement.Floating
      "Fullscreen" -> WindowPlacement.Fullscreen
      else -> error("Unknown WindowPlacement: '$id'. Expected one of [Floating, Maximized, Fullscreen].")
    }
  }
}
