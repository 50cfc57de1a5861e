/*
 * Defines the reusable action events as EventData pairs whose key is table entry 10 and whose
 * value is one decoded entry per action. The 31-entry table is decoded once when the companion
 * initialises, before the instances that read it. Each of the other 30 entries backs exactly one
 * action.
 */
package com.jetbrains.toolbox.analytics

/**
 * Reusable event actions.
 */
class EventAction private constructor(action: String) : EventData(strings[10] to action) {
    companion object {
        /**
         * The two blocks must together yield exactly 31 chunks: more would overflow the array, and
         * fewer would leave null slots hidden by the unchecked cast at the end.
         */
        private val strings: Array<String> = decodeTable(31, arrayOf(Triple("", 19, 17), Triple("", 111, 6)))

        val Launch = EventAction(strings[3])
        val Open = EventAction(strings[8])
        val Close = EventAction(strings[9])
        val Action = EventAction(strings[14])
        val Update = EventAction(strings[12])
        val UpdateAll = EventAction(strings[28])
        val Skip = EventAction(strings[30])
        val Install = EventAction(strings[18])
        val Uninstall = EventAction(strings[6])
        val Login = EventAction(strings[16])
        val Logout = EventAction(strings[23])
        val Switch = EventAction(strings[13])
        val Toggle = EventAction(strings[7])
        val Register = EventAction(strings[27])
        val ExpandSection = EventAction(strings[19])
        val Reorder = EventAction(strings[2])
        val Search = EventAction(strings[29])
        val SearchActivation = EventAction(strings[0])
        val Feedback = EventAction(strings[5])
        val Log = EventAction(strings[1])
        val Cancel = EventAction(strings[15])
        val Ok = EventAction(strings[24])
        val ChangeLanguage = EventAction(strings[4])
        val Restart = EventAction(strings[22])
        val InstallOneMoreInstance = EventAction(strings[25])
        val Show = EventAction(strings[11])
        val Delete = EventAction(strings[21])
        val Troubleshoot = EventAction(strings[20])
        val Add = EventAction(strings[26])
        val Remove = EventAction(strings[17])

        /** Rebuilds the string table from packed blocks, each a run of length-prefixed encoded chunks. */
        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(size: Int, blocks: Array<Triple<String, Int, Int>>): Array<String> {
            val table = arrayOfNulls<String>(size)
            var count = 0
            for ((data, key, firstLength) in blocks) {
                var chunkLength = firstLength
                // index sits one before the next chunk, so the increment lands on it. The first
                // block's opening chunk is data[0, 17), and index then stops on data[17], whose
                // code sets the next length.
                var index = -1
                while (true) {
                    index++
                    table[count++] = decode(key, unmask(data.substring(index, index + chunkLength)))
                    index += chunkLength
                    if (index >= data.length) break
                    chunkLength = data[index].code
                }
            }
            return table as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra mask, applied before the keyed decode.
                chars[0] = (chars[0].code xor 0x36).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 18
                    1 -> 17
                    2 -> 40
                    3 -> 124
                    4 -> 86
                    5 -> 8
                    else -> 54
                }
                // Salts repeat every seven characters and are XORed with the block key, 19 or 111,
                // so position 9 uses the salt for 9 % 7 = 2.
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            // Interning makes every decoded label share the JVM's canonical string instance.
            return String(chars).intern()
        }
    }
}
