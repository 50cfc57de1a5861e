/*
 * Holds an analytics event as a map of field names to JSON values, and offers factory methods that
 * each build a one-entry event under a name taken from a table filled when the companion loads.
 * The private helpers build that table from length-prefixed chunks: decodeChunks cuts out each
 * chunk, toCharBuffer masks a one-char chunk, and decodeString XORs every char with the key
 * combined with a mask that repeats every seven positions. Events merge with plus.
 */
package com.jetbrains.toolbox.analytics

import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.toJsonNode
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

private fun String.toCharBuffer(): CharArray {
    val chars = toCharArray()
    if (chars.size < 2) {
        // A one-char chunk is XORed with 0x21 here and again in decodeString, so it gets two
        // masks.
        chars[0] = (chars[0].code xor 0x21).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The mask depends only on index modulo 7, so positions 0, 7 and 14 share one value.
        val mask = when (index % 7) {
            0 -> 94
            1 -> 92
            2 -> 20
            3 -> 94
            4 -> 62
            5 -> 32
            else -> 33
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // intern returns the pooled instance, so equal results share one String object.
    return String(chars).intern()
}

// Decodes a blob of chunks into the array starting at start; every chunk after the first is preceded by a char holding its length
private fun decodeChunks(encoded: String, firstSize: Int, key: Int, into: Array<String?>, start: Int): Int {
    // count is the next free slot in into; the returned value is one past the last slot written,
    // so a second call can continue there.
    var count = start
    var size = firstSize
    // Starting at -1 puts the first chunk at 0 after the increment; on later passes the increment
    // steps over the length char.
    var index = -1
    while (true) {
        index++
        into[count++] = decodeString(key, encoded.substring(index, index + size).toCharBuffer())
        index += size
        if (index >= encoded.length) {
            return count
        }
        // The length is the char's code, so one chunk can hold at most 65535 chars.
        size = encoded[index].code
    }
}

open class EventData(val data: Map<String, JsonElement>) {
    /**
     * Each value goes through toJsonNode; if a name repeats, associate keeps the last pair.
     */
    constructor(vararg data: Pair<String, Any?>) : this(
        data.associate { (name, value) ->
            name to value.toJsonNode()
        }
    )

    /**
     * Map.plus lets entries of other replace entries with the same name.
     */
    operator fun plus(other: EventData) = EventData(data.plus(other.data))

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val keys = arrayOfNulls<String>(9).also {
            // The second call starts at the slot the first returns, so together they must fill all
            // nine slots or some stay null despite the cast.
            val next = decodeChunks("", 9, 22, it, 0)
            decodeChunks("", 4, 50, it, next)
        } as Array<String>

        // One shared instance with an empty map; getEmpty returns it every time.
        private val Empty = EventData()

        fun getEmpty() = Empty


        //
        // Basic
        //

        fun ManuallyInstalled(value: Boolean): EventData = run {
            // Reading active loads EventGenerator's companion, whose init sets active to true, so
            // before is true on first use.
            val before = EventGenerator.active
            EventData(keys[4] to value).also {
                // Only when marker() returns null is active put back to the value read before
                // building the event.
                SelfSettings.marker() ?: run { EventGenerator.active = before }
            }
        }

        //
        // Generic
        //

        fun Value(value: String) = EventData(mapOf(keys[2] to JsonPrimitive(value)))

        fun Service(value: String) = EventData(mapOf(keys[3] to JsonPrimitive(value)))

        fun Tool(value: String) = EventData(mapOf(keys[5] to JsonPrimitive(value)))

        fun Link(value: String) = EventData(mapOf(keys[0] to JsonPrimitive(value)))

        //
        // Events
        //

        fun Build(value: String) = EventData(mapOf(keys[6] to JsonPrimitive(value)))

        fun From(value: String) = EventData(mapOf(keys[7] to JsonPrimitive(value)))

        fun To(value: String) = EventData(mapOf(keys[8] to JsonPrimitive(value)))
    }
}
