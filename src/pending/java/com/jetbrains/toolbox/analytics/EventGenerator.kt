/*
 * Defines fixed events that name what produced an action, each holding one entry whose name is
 * slot 5 of a decoded six-entry table and whose value is one of slots 0 to 4. It carries its own
 * copies of the chunk helpers with a different single-char mask and mask table. The companion also
 * keeps a mutable active flag that its init sets when the companion loads;
 * EventData.ManuallyInstalled reads it and can restore it.
 */
package com.jetbrains.toolbox.analytics

private fun String.toCharBuffer(): CharArray {
    val chars = toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x13).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 86
            1 -> 25
            2 -> 11
            3 -> 58
            4 -> 79
            5 -> 52
            else -> 19
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

// Decodes a blob of chunks into the array starting at start; every chunk after the first is preceded by a char holding its length
private fun decodeChunks(encoded: String, firstSize: Int, key: Int, into: Array<String?>, start: Int): Int {
    var count = start
    var size = firstSize
    var index = -1
    while (true) {
        index++
        into[count++] = decodeString(key, encoded.substring(index, index + size).toCharBuffer())
        index += size
        if (index >= encoded.length) {
            return count
        }
        size = encoded[index].code
    }
}

class EventGenerator private constructor(generator: String) : EventData(keys[5] to generator) {
    companion object {
        /**
         * keys is declared above the instances so it is filled before their constructors read
         * keys[5].
         */
        @Suppress("UNCHECKED_CAST")
        private val keys = arrayOfNulls<String>(6).also {
            val next = decodeChunks("", 5, 44, it, 0)
            // The second call continues at the slot the first returns and must end at slot 5.
            decodeChunks("", 10, 118, it, next)
        } as Array<String>

        val Mouse = EventGenerator(keys[0])
        val Keyboard = EventGenerator(keys[1])
        val Hotkey = EventGenerator(keys[2])
        val WindowActivation = EventGenerator(keys[3])
        val UserInput = EventGenerator(keys[4])

        // Global flag, set on first load; EventData.ManuallyInstalled keeps its value
        var active = false

        /**
         * Initializers run in declaration order, so this runs after active = false and sets active
         * to true once the companion loads.
         */
        init {
            if (!active) {
                active = true
            }
        }

        /**
         * Stays false after loading unless other code, such as ManuallyInstalled, sets active back
         * to false.
         */
        fun isInactive() = !active
    }
}
