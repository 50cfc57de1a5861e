/*
 * Converts CommonEvent values to and from JSON, working only with kotlinx Json encoders and
 * decoders. When decoding, it picks CountEvent or StateEvent by whether the object has one
 * particular key. Field names, the descriptor name and error messages all come from a string
 * table. That table is built once, when the object is initialized, by XOR-decoding chunks of two
 * encoded runs. Property initializers run in declaration order, so the table exists before the
 * descriptor reads entry 13.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object CommonEventSerializer : KSerializer<CommonEvent> {
    // Decoded string table; must be initialized before the descriptor that reads it.
    private val eventSerializerStrings: Array<String> = run {
        // Entries are filled in the order chunks are decoded, and the indices used below refer to
        // that order.
        val strings = Array<String>(14) { "" }
        var count = 0
        var data = ""
        var dataLength = data.length
        var chunkLength = 4
        var position = -1
        var key = 16
        var secondPart = false
        while (true) {
            // Position starts one before the chunk, so the increment skips the length character.
            // For example, the first chunk covers 0 to 3, position then becomes 4, data[4] gives
            // the next length, and the next pass starts reading at 5.
            position++
            strings[count++] = decodeString(key, prepareChars(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < dataLength) {
                // The next chunk's length is stored as a character in front of it.
                chunkLength = data[position].code
                continue
            }
            // After the first run ends, the loop switches to the second run's data, chunk length
            // and key. After the second run, it stops.
            if (secondPart) {
                break
            }
            data = ""
            dataLength = data.length
            chunkLength = 5
            position = -1
            key = 3
            secondPart = true
        }
        strings
    }

    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor(eventSerializerStrings[13])

    override fun deserialize(decoder: Decoder): CommonEvent {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException(eventSerializerStrings[4])
        // The whole element is read at once, so the subtype can be chosen before anything is
        // bound.
        val element = jsonDecoder.decodeJsonElement()
        val jsonObject = element as? JsonObject
            ?: throw SerializationException(eventSerializerStrings[2])

        // If the discriminating key is missing, the object falls through to StateEvent.
        return if (jsonObject.containsKey(eventSerializerStrings[6])) {
            jsonDecoder.json.decodeFromJsonElement(CommonEvent.CountEvent.serializer(), jsonObject)
        } else {
            jsonDecoder.json.decodeFromJsonElement(CommonEvent.StateEvent.serializer(), jsonObject)
        }
    }

    override fun serialize(encoder: Encoder, value: CommonEvent) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException(eventSerializerStrings[7])


        // Each subtype writes three entries in mapOf insertion order, and data is embedded
        // unchanged.
        val jsonObject = when (value) {
            is CommonEvent.StateEvent -> {
                JsonObject(
                    mapOf(
                        eventSerializerStrings[10] to JsonPrimitive(value.id),
                        eventSerializerStrings[0] to value.data,
                        eventSerializerStrings[11] to JsonPrimitive(value.state),
                    )
                )
            }
            is CommonEvent.CountEvent -> {
                JsonObject(
                    mapOf(
                        eventSerializerStrings[1] to JsonPrimitive(value.id),
                        eventSerializerStrings[3] to value.data,
                        eventSerializerStrings[8] to JsonPrimitive(value.count),
                    )
                )
            }
        }

        return jsonEncoder.encodeJsonElement(jsonObject)
    }

    // Single-character chunks get an extra XOR before decoding.
    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        // Only one-character chunks get this extra XOR.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x1b).toChar()
        }
        return chars
    }

    // XORs each character with the key combined with a repeating 7-value pattern.
    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val pattern = when (index % 7) {
                0 -> 6
                1 -> 70
                2 -> 56
                3 -> 81
                4 -> 78
                5 -> 28
                else -> 27
            }
            // The mask is key xor pattern. With key 16, the first character is XORed with 16 xor 6
            // = 22.
            chars[index] = (chars[index].code xor (key xor pattern)).toChar()
        }
        // Interning returns the canonical shared instance of each decoded string.
        return String(chars).intern()
    }
}
