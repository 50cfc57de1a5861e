/*
 * Converts Compose's nine standard Alignment constants to and from their names as plain strings,
 * using one lookup table and its inverse. Any other value fails in either direction.
 */
package com.jetbrains.toolbox.ui.rhizome.serialization

import androidx.compose.ui.Alignment
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes [Alignment] by its canonical name, matching Compose's named alignment constants.
 */
object AlignmentSerializer : KSerializer<Alignment> {
  override val descriptor: SerialDescriptor =
    PrimitiveSerialDescriptor("androidx.compose.ui.Alignment", PrimitiveKind.STRING)

  private val nameToAlignment: Map<String, Alignment> = mapOf(
    "TopStart" to Alignment.TopStart,
    "TopCenter" to Alignment.TopCenter,
    "TopEnd" to Alignment.TopEnd,
    "CenterStart" to Alignment.CenterStart,
    "Center" to Alignment.Center,
    "CenterEnd" to Alignment.CenterEnd,
    "BottomStart" to Alignment.BottomStart,
    "BottomCenter" to Alignment.BottomCenter,
    "BottomEnd" to Alignment.BottomEnd,
  )
  /**
   * Inverse of nameToAlignment, built from the same entries so both directions always agree.
   */
  private val alignmentToName = nameToAlignment.entries.associate { (k, v) -> v to k }

  override fun serialize(encoder: Encoder, value: Alignment) {
    // Lookup relies on Alignment equality, so a value that is not equal to one of the nine
    // constants throws IllegalStateException.
    val name = alignmentToName[value]
        ?: error("Unsupported Alignment instance: $value. Use one of the standard Alignment constants.")
    encoder.encodeString(name)
  }

  override fun deserialize(decoder: Decoder): Alignment {
    val name = decoder.decodeString()
    // Names match exactly and case-sensitively, so "center" is rejected.
    return nameToAlignment[name]
        ?: error("Unknown Alignment: '$name'. Expected one of ${nameToAlignment.keys}.")
  }
}
