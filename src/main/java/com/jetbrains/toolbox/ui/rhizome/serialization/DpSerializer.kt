package com.jetbrains.toolbox.ui.rhizome.serialization

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes [Dp] as a string holding the number of density-independent pixels (e.g. `"10.5"`).
 * Special values are encoded as the sentinels `"unspecified"`, `"hairline"`, `"infinity"` and
 * `"-infinity"` instead and decoded back to the corresponding [Dp] constants.
 */
object DpSerializer : KSerializer<Dp> {
  override val descriptor: SerialDescriptor =
    PrimitiveSerialDescriptor("androidx.compose.ui.unit.Dp", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: Dp) {
    val str = when {
      // Dp.Hairline is 0.dp, so a zero width is written as "hairline" and decodes to an equal
      // value.
      value == Dp.Hairline -> "hairline"
      // Checked via isNaN because NaN never compares equal, so matching against Dp.Unspecified
      // would miss it.
      value.value.isNaN() -> "unspecified"
      value.value.isInfinite() -> if (value.value > 0) "infinity" else "-infinity"
      else -> value.value.toString()
    }
    encoder.encodeString(str)
  }

  override fun deserialize(decoder: Decoder): Dp {
    val str = decoder.decodeString()
    // Numbers go through Float.toString and back, e.g. 10.5.dp <-> "10.5"; a non-numeric string
    // throws NumberFormatException.
    return when (str) {
      "unspecified" -> Dp.Unspecified
      "hairline" -> Dp.Hairline
      "infinity" -> Dp.Infinity
      "-infinity" -> Dp(Float.NEGATIVE_INFINITY)
      else -> str.toFloat().dp
    }
  }
}
