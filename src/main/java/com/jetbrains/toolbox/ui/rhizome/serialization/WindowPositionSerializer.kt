/*
 * Encodes a Compose WindowPosition as a structure whose "type" string names the variant, alongside
 * optional "x", "y" and "alignment" elements whose values go through DpSerializer and
 * AlignmentSerializer. serialize writes the type and then only the elements that variant carries.
 * deserialize gathers whatever elements arrive, in any order, and then builds the variant the type
 * names. It throws when the type is unknown or a required element is missing.
 */
package com.jetbrains.toolbox.ui.rhizome.serialization

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.WindowPosition
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

public object WindowPositionSerializer : KSerializer<WindowPosition> {
    /**
     * Element indices follow declaration order (type 0, x 1, y 2, alignment 3), and both serialize
     * and deserialize hard-code these numbers, so reordering or inserting elements here breaks
     * both directions.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("androidx.compose.ui.window.WindowPosition") {
            element("type", PrimitiveSerialDescriptor("type", PrimitiveKind.STRING))
            // Marked optional because only the Absolute variant writes x and y, and only the
            // Aligned variant writes alignment.
            element("x", DpSerializer.descriptor, isOptional = true)
            element("y", DpSerializer.descriptor, isOptional = true)
            element("alignment", AlignmentSerializer.descriptor, isOptional = true)
        }

    override fun serialize(encoder: Encoder, value: WindowPosition) {
        encoder.encodeStructure(descriptor) {
            // Every branch writes the type at index 0, so a decoder always gets the discriminator
            // it needs to pick the variant.
            when (value) {
                is WindowPosition.Absolute -> {
                    // For example, Absolute(10.dp, 20.dp) is written as type "absolute", x 10.dp
                    // and y 20.dp, with no alignment element.
                    encodeStringElement(descriptor, 0, "absolute")
                    encodeSerializableElement(descriptor, 1, DpSerializer, value.x)
                    encodeSerializableElement(descriptor, 2, DpSerializer, value.y)
                }

                is WindowPosition.Aligned -> {
                    encodeStringElement(descriptor, 0, "aligned")
                    encodeSerializableElement(descriptor, 3, AlignmentSerializer, value.alignment)
                }

                // PlatformDefault is matched by equality rather than by type check, and it writes
                // only the type element.
                WindowPosition.PlatformDefault -> {
                    encodeStringElement(descriptor, 0, "platformDefault")
                }
            }
        }
    }

    override fun deserialize(decoder: Decoder): WindowPosition {
        return decoder.decodeStructure(descriptor) {
            // Each local stays null until its element is read, so elements may come in any order;
            // if an element appears twice, the later value overwrites the earlier one.
            var type: String? = null
            var x: Dp? = null
            var y: Dp? = null
            var alignment: Alignment? = null
            while (true) {
                // An index outside 0..3 throws rather than being skipped, so input built with a
                // different descriptor fails loudly.
                when (val index = decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> type = decodeStringElement(descriptor, 0)
                    1 -> x = decodeSerializableElement(descriptor, 1, DpSerializer)
                    2 -> y = decodeSerializableElement(descriptor, 2, DpSerializer)
                    3 -> alignment = decodeSerializableElement(descriptor, 3, AlignmentSerializer)
                    else -> error("Unexpected index: $index")
                }
            }
            // The "type" element selects which of the optional elements must be present
            when (type) {
                "platformDefault" -> WindowPosition.PlatformDefault
                "aligned" -> WindowPosition.Aligned(
                    alignment ?: error("Missing 'alignment' for WindowPosition.Aligned")
                )

                "absolute" -> WindowPosition.Absolute(
                    x ?: error("Missing 'x' for WindowPosition.Absolute"),
                    y ?: error("Missing 'y' for WindowPosition.Absolute")
                )

                else -> error("Missing or unknown 'type' for WindowPosition: '$type'")
            }
        }
    }
}
