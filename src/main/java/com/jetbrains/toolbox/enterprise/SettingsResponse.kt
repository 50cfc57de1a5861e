/*
 * Defines the serializable shape of a settings response: a required list of tools, each naming an
 * app type and build and carrying VM options to add and plugin IDs to disable or keep enabled.
 * Each class's companion builds a private string table when the class is initialized, by walking
 * length-prefixed chunks of two encoded texts in turn and XOR-decoding each chunk with a per-text
 * key and a seven-entry repeating mask. The outer companion also holds a static control flag,
 * which its table build resets to zero and from which a marker value is derived.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer; tools has no default, so a payload without it
 * fails to deserialize.
 */
@Serializable
class SettingsResponse(val tools: List<Tool>) {
    companion object {
        /**
         * Shared static state read through getControlFlag; the companion's buildStrings sets it to
         * 0 while the table is built.
         */
        private var currentFlag: Int = 0

        /**
         * Property initializers run in declaration order, so currentFlag already exists when
         * buildStrings resets it during this initialization.
         */
        private val strings: Array<String?> = buildStrings()
        @JvmStatic
        fun setControlFlag(value: Int) {
            currentFlag = value
        }
        @JvmStatic
        fun getControlFlag(): Int = currentFlag
        @JvmStatic
        fun getControlMarker(): Int = ((if ((getControlFlag() == 0)) 107 else 0))

        // Decodes the length-prefixed chunks of the encoded text into the string table.
        private fun buildStrings(): Array<String?> {
            // The table holds at most four entries; n is the index of the next slot to fill.
            val result = arrayOfNulls<String>(4)
            var n = 0
            var text = ""
            var textLength = text.length
            setControlFlag(0)

            // step is the length of the first chunk; each later length is the code of the char
            // just before that chunk.
            var step = 6
            var pos = -1
            outer@ while (true) {
                var key = 93
                // Moves from -1 to 0 at the start, and otherwise past the length char, so the
                // chunk begins at the first encoded char.
                pos++
                var chunk = text.substring(pos, pos + step)
                var phase = -1
                while (true) {
                    val prevPhase = phase
                    val decoded = decodeString(key, toXorChars(chunk))
                    // phase becomes 0 only after the switch to the second text, so this branch
                    // stores that text's chunks and ends the build when it runs out.
                    if (phase == 0) {
                        result[n] = decoded
                        n++
                        pos += step
                        if (pos >= textLength) return result
                        // A char with code 5 here makes the next chunk five chars long.
                        step = text[pos].code
                    } else {
                        result[n] = decoded
                        n++
                        pos += step
                        // Once the first text is used up, the build switches to the second text,
                        // whose first chunk is 4 chars, and restarts the position; the code below
                        // then reads that chunk.
                        if (pos >= textLength) {
                            text = ""
                            textLength = text.length
                            step = 4
                            pos = -1
                        } else {
                            step = text[pos].code
                            // Restarting the outer loop resets key to 93, so every chunk of the
                            // first text decodes with 93, while the second text keeps 113.
                            continue@outer
                        }
                    }
                    // Reached after the text switch or after each chunk of the second text; the
                    // inner loop then repeats with key 113 and phase 0.
                    key = 113
                    pos++
                    chunk = text.substring(pos, pos + step)
                    phase = 0
                }
            }
        }
        private fun toXorChars(text: String): CharArray {
            val chars = text.toCharArray()
            // A one-char chunk gets an extra XOR with 9 before the mask pass, so it decodes
            // differently from longer chunks.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 9).toChar()
            }
            return chars
        }
        // XORs each char with the key and a position-dependent mask.
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            for (index in 0 until length) {
                val ch = chars[index].code
                // The mask repeats every seven positions, so index 9 uses the same mask as index
                // 2.
                val mask = when (index % 7) {
                    0 -> 's'.code
                    1 -> 'p'.code
                    2 -> 'D'.code
                    3 -> 'U'.code
                    4 -> 'y'.code
                    5 -> 'j'.code
                    else -> 9
                }
                // XOR is its own inverse, so applying the same key and mask to the output gives
                // back the input char.
                chars[index] = (ch xor (key xor mask)).toChar()
            }
            // Interning returns the pooled instance, so equal decoded strings share one object.
            return (java.lang.String(chars) as String).intern()
        }
    }

    /**
     * appType and build are required; the defaults let an entry omit vmOptions or disabledPlugins.
     */
    @Serializable
    class Tool(
        val appType: String,
        val build: String,
        val vmOptions: VmOptions = VmOptions(),
        val disabledPlugins: DisabledPluginOptions = DisabledPluginOptions()
    ) {
        companion object {
            private val strings: Array<String?> = buildStrings()
            
            // Decodes the length-prefixed chunks of the encoded text into the string table.
            private fun buildStrings(): Array<String?> {
                // Up to seven entries; the first text starts with a 9-char chunk and decodes with
                // '7'.code, the second starts with a 6-char chunk and decodes with 'X'.code.
                val result = arrayOfNulls<String>(7)
                var n = 0

                var text = ""
                var textLength = text.length
                var step = 9
                var pos = -1
                outer@ while (true) {
                    var key = '7'.code
                    pos++
                    var chunk = text.substring(pos, pos + step)
                    var phase = -1
                    while (true) {
                        val prevPhase = phase
                        val decoded = decodeString(key, toXorChars(chunk))
                        // Same walk as the outer companion: this branch handles only the second
                        // text and returns when it is used up.
                        if (phase == 0) {
                            result[n] = decoded
                            n++
                            pos += step
                            if (pos >= textLength) return result
                            step = text[pos].code
                        } else {
                            result[n] = decoded
                            n++
                            pos += step
                            if (pos >= textLength) {
                                text = ""
                                textLength = text.length
                                step = 6
                                pos = -1
                            } else {
                                step = text[pos].code
                                continue@outer
                            }
                        }
                        key = 'X'.code
                        pos++
                        chunk = text.substring(pos, pos + step)
                        phase = 0
                    }
                }
            }
            private fun toXorChars(text: String): CharArray {
                val chars = text.toCharArray()
                if (chars.size < 2) {
                    // One-char chunks are XORed with 0x6e first, then go through the mask pass
                    // like any other chunk.
                    chars[0] = (chars[0].code xor 0x6e).toChar()
                }
                return chars
            }
            private fun decodeString(key: Int, chars: CharArray): String {
                val length = chars.size
                for (index in 0 until length) {
                    val ch = chars[index].code
                    // The mask cycles through seven chars, so index 7 reuses the mask of index 0.
                    val mask = when (index % 7) {
                        0 -> '@'.code
                        1 -> '{'.code
                        2 -> 'M'.code
                        3 -> '*'.code
                        4 -> 'U'.code
                        5 -> '~'.code
                        else -> 'n'.code
                    }
                    chars[index] = (ch xor (key xor mask)).toChar()
                }
                return (java.lang.String(chars) as String).intern()
            }
        }
    }

    @Serializable
    class VmOptions(val vmOptionsToAdd: List<String> = listOf()) {
        companion object {
            private val strings: Array<String?> = buildStrings()
            
            // Decodes the length-prefixed chunks of the encoded text into the string table.
            private fun buildStrings(): Array<String?> {
                // Up to four entries; the first text starts with a 6-char chunk and key 'x'.code,
                // the second with a 10-char chunk and key 11.
                val result = arrayOfNulls<String>(4)
                var n = 0

                var text = ""
                var textLength = text.length
                var step = 6
                var pos = -1
                outer@ while (true) {
                    var key = 'x'.code
                    pos++
                    var chunk = text.substring(pos, pos + step)
                    var phase = -1
                    while (true) {
                        val prevPhase = phase
                        val decoded = decodeString(key, toXorChars(chunk))
                        if (phase == 0) {
                            result[n] = decoded
                            n++
                            pos += step
                            // The build ends only when the second text is used up; the first
                            // text's end instead triggers the switch.
                            if (pos >= textLength) return result
                            step = text[pos].code
                        } else {
                            result[n] = decoded
                            n++
                            pos += step
                            if (pos >= textLength) {
                                text = ""
                                textLength = text.length
                                step = 10
                                pos = -1
                            } else {
                                step = text[pos].code
                                continue@outer
                            }
                        }
                        key = 11
                        pos++
                        chunk = text.substring(pos, pos + step)
                        phase = 0
                    }
                }
            }
            private fun toXorChars(text: String): CharArray {
                val chars = text.toCharArray()
                if (chars.size < 2) {
                    // One-char chunks are XORed with 0x5c before the mask pass.
                    chars[0] = (chars[0].code xor 0x5c).toChar()
                }
                return chars
            }
            private fun decodeString(key: Int, chars: CharArray): String {
                val length = chars.size
                for (index in 0 until length) {
                    val ch = chars[index].code
                    val mask = when (index % 7) {
                        0 -> '-'.code
                        1 -> '!'.code
                        2 -> 'm'.code
                        3 -> '\n'.code
                        4 -> 'R'.code
                        5 -> 'x'.code
                        else -> '\\'.code
                    }
                    // Each char is XORed with the key combined with the mask for its position
                    // modulo 7.
                    chars[index] = (ch xor (key xor mask)).toChar()
                }
                return (java.lang.String(chars) as String).intern()
            }
        }
    }

    @Serializable
    class DisabledPluginOptions(
        val disabledPluginIds: List<String> = listOf(),
        val notDisabledPluginIds: List<String> = listOf()
    ) {
        companion object {
            private val strings: Array<String?> = buildStrings()
            
            // Decodes the length-prefixed chunks of the encoded text into the string table.
            private fun buildStrings(): Array<String?> {
                // Up to five entries; the first text starts with a 10-char chunk and key '#'.code,
                // the second with a 20-char chunk and key '3'.code.
                val result = arrayOfNulls<String>(5)
                var n = 0

                var text = ""
                var textLength = text.length
                var step = 10
                var pos = -1
                outer@ while (true) {
                    var key = '#'.code
                    pos++
                    var chunk = text.substring(pos, pos + step)
                    var phase = -1
                    while (true) {
                        val prevPhase = phase
                        val decoded = decodeString(key, toXorChars(chunk))
                        if (phase == 0) {
                            result[n] = decoded
                            n++
                            pos += step
                            if (pos >= textLength) return result
                            step = text[pos].code
                        } else {
                            result[n] = decoded
                            n++
                            pos += step
                            if (pos >= textLength) {
                                text = ""
                                textLength = text.length
                                step = 20
                                pos = -1
                            } else {
                                // The code of the char at pos gives the next chunk's length, and
                                // the outer loop then skips past it.
                                step = text[pos].code
                                continue@outer
                            }
                        }
                        key = '3'.code
                        pos++
                        chunk = text.substring(pos, pos + step)
                        phase = 0
                    }
                }
            }
            private fun toXorChars(text: String): CharArray {
                val chars = text.toCharArray()
                if (chars.size < 2) {
                    // One-char chunks are XORed with 0x3c before the mask pass.
                    chars[0] = (chars[0].code xor 0x3c).toChar()
                }
                return chars
            }
            private fun decodeString(key: Int, chars: CharArray): String {
                val length = chars.size
                for (index in 0 until length) {
                    val ch = chars[index].code
                    // The mask cycles every seven positions, so index 8 shares the mask of index
                    // 1.
                    val mask = when (index % 7) {
                        0 -> '\u0018'.code
                        1 -> '\u0006'.code
                        2 -> '|'.code
                        3 -> '@'.code
                        4 -> ' '.code
                        5 -> '&'.code
                        else -> '<'.code
                    }
                    chars[index] = (ch xor (key xor mask)).toChar()
                }
                // Equal decoded strings come back as the same pooled instance.
                return (java.lang.String(chars) as String).intern()
            }
        }
    }
}
