/*
 * Holds a Space account's name, username and organization details, and only the logo URL may be
 * null. Being a data class, equals, hashCode, toString and copy are generated from these five
 * properties. The companion fills a 13-entry string table at class initialization, using the same
 * chunk-and-XOR scheme with its own keys and masks.
 */
package com.jetbrains.toolbox.accounts.oauth.space

data class SpaceAccountDetails(
    val firstName: String,
    val lastName: String,
    val username: String,
    val organizationLogoUrl: String?,
    val organizationName: String
) {
    companion object {
        private val _strings: Array<String> = Array<String>(13) { "" }

        // Builds the string table from length-prefixed encoded chunks, one key per segment
        init {
            var i = 0
            var data = ""
            var len = data.length
            var chunk = 8
            var j = -1
            var key = 118
            var lastSegment = false

            while (true) {
                j++
                val part = data.substring(j, j + chunk)
                _strings[i++] = decode(key, toChars(part))
                // j then points at the length character of the next chunk, or past the end of the
                // current segment.
                j += chunk
                if (j < len) {
                    chunk = data[j].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                data = ""
                len = data.length
                // The second segment starts again with 8-character chunks but uses key 34 in place
                // of 118.
                chunk = 8
                j = -1
                key = 34
                lastSegment = true
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // The 0xe XOR applies only to single-character chunks.
                chars[0] = (chars[0].code xor 0xe).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            var j = 0
            while (j < chars.size) {
                val c = chars[j]
                val tmp95: Int
                when (j % 7) {
                    0 -> tmp95 = 33
                    1 -> tmp95 = 10
                    2 -> tmp95 = 68
                    3 -> tmp95 = 78
                    4 -> tmp95 = 12
                    5 -> tmp95 = 123
                    else -> tmp95 = 14
                }

                // The mask cycles every seven characters, so equal characters decode differently
                // at different positions; key 34 at position 0 gives 34 xor 33 = 3.
                chars[j] = (c.code xor (key xor tmp95)).toChar()
                ++j
            }
            return String(chars).intern()
        }
    }
}
