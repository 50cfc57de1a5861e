/*
 * Models an IntelliJ configuration record that kotlinx.serialization reads with snake_case keys
 * and defaults for absent fields. toString joins its values with fragments from a string table,
 * which the companion decodes once from two length-prefixed XOR-encoded blocks.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IntelliJConfiguration(val directory: String = "",
                                 @SerialName("recent_projects_filename")
                                 val recentProjectsFilename: String = "",
                                 @SerialName("show_single_project")
                                 val showSingleProject: Boolean = true)
{

    override fun toString(): String {
        // Entries 8, 3 and 4 are the text placed before directory, recentProjectsFilename and
        // showSingleProject, respectively.
        return "${configStrings[8]}$directory${configStrings[3]}$recentProjectsFilename${configStrings[4]}$showSingleProject"
    }

    companion object {
        private val configStrings = decodeConfigStrings()

        // Decodes the string table from two encoded blocks; each entry is prefixed by its length.
        private fun decodeConfigStrings(): Array<String> {
            val strings: Array<String> = Array(10) { "" }

            var idx = 0
            var arrayString = ""
            var arrayIdx = arrayString.length
            var arrayIdxStep = 10
            var xorKey = 80
            var secondBlock = false
            var done = false
            var i = -1
            while (!done) {
                // Starting i at -1 makes the first entry begin at offset 0, and later increments
                // step over the length character that precedes each entry.
                i++
                val encodedString = arrayString.substring(i, i + arrayIdxStep)
                strings[idx++] = decodeString(xorKey, encodedString.toXorChars())
                i += arrayIdxStep
                if (i < arrayIdx) {
                    arrayIdxStep = arrayString[i].code
                } else if (!secondBlock) {
                    // When the first block runs out, the loop restarts on the second block with
                    // its own first length and key, and running out again ends it.
                    i = -1
                    arrayString = ""
                    arrayIdx = arrayString.length
                    arrayIdxStep = 32
                    xorKey = 121
                    secondBlock = true
                } else {
                    done = true
                }
            }
            return strings
        }

        private fun String.toXorChars(): CharArray {
            val chars = this.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x72).toChar()
            return chars
        }

        private fun decodeString(i: Int, chars: CharArray): String {
            chars.forEachIndexed { index, char ->
                val key = when (index % 7) {
                    0 -> 0x39
                    1 -> 0x35
                    2 -> 0x16
                    3 -> 0x22
                    4 -> 0x3C
                    5 -> 0x0C
                    else -> 0x72
                }

                // The key for each char cycles through seven values by position, so index 9 uses
                // the third (9 % 7 = 2), and that value is XORed with the block key.
                chars[index] = (char.code xor (i xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
