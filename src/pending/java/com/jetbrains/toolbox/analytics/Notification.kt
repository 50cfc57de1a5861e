/*
 * Declares seven Notification instances, each an EventData pair whose first element is strings[6]
 * and whose second is one of the other decoded strings. decode turns two encoded blocks into eight
 * strings in order. It runs once at companion initialization, before any instance line is reached.
 * Every index from 0 to 7 is used exactly once.
 */
package com.jetbrains.toolbox.analytics

class Notification private constructor(type: String) : EventData(strings[6] to type) {
    companion object {
        private val strings = decode()
        val closeIDEs = Notification(strings[3])
        val incompatibleUpdate = Notification(strings[0])
        val editProxySettings = Notification(strings[7])
        val updateError = Notification(strings[2])
        val confirmUninstall = Notification(strings[1])
        val uninstallFeedback = Notification(strings[4])
        val untrustedCertificate = Notification(strings[5])

        private fun decode(): Array<String> {
            // A one-char chunk is first XORed with 121; multi-char chunks pass through as plain
            // copies.
            fun toCharBuffer(s: String) = s.toCharArray().also { if (it.size < 2) it[0] = (it[0].code xor 121).toChar() }
            // Each char is XORed with the block key and a rolling 7-value mask
            fun decrypt(key: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    // The mask repeats every seven positions, so positions 2 and 9 share mask 63;
                    // with key 17 that gives 17 xor 63 = 46.
                    chars[i] = (chars[i].code xor (key xor when (i % 7) {
                        0 -> 111
                        1 -> 52
                        2 -> 63
                        3 -> 52
                        4 -> 37
                        5 -> 63
                        else -> 121
                    })).toChar()
                }
                return String(chars).intern()
            }

            // Sized eight to hold the seven instance values plus the shared first element.
            val result = arrayOfNulls<String>(8)
            var count = 0
            // The first chunk length is given; every later chunk is preceded by its length char
            fun decodeBlock(data: String, firstLength: Int, key: Int) {
                var pos = -1
                var length = firstLength
                // Each pass moves pos past one chunk and the length char after it, and the loop
                // returns as soon as pos reaches the end of data.
                while (true) {
                    pos++
                    result[count++] = decrypt(key, toCharBuffer(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) return
                    length = data[pos].code
                }
            }

            // Block order matters: chunks from this first call take the lowest indices, and the
            // second call continues after them.
            decodeBlock("", 33, 17)
            decodeBlock("", 4, 8)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }
}
