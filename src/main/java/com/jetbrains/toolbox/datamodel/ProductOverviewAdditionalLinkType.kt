/*
 * Holds ten link-type string constants that the companion's init block fills once, decoding each
 * character piece with one of two XOR keys. Each piece passes through toXorChars and then
 * decryptString, and the fields read the results by slot index.
 */
package com.jetbrains.toolbox.datamodel

class ProductOverviewAdditionalLinkType {
    companion object {
        @JvmField
        val HOMEPAGE: String
        @JvmField
        val DOCUMENTATION: String
        @JvmField
        val BLOG: String
        @JvmField
        val SLACK: String
        @JvmField
        val TWITTER: String
        @JvmField
        val YOUTUBE: String
        @JvmField
        val FEEDBACK: String
        @JvmField
        val ISSUE_TRACKER: String
        @JvmField
        val WHATS_NEW: String
        @JvmField
        val OTHER: String

        // Decodes the link type constants from two encoded blobs: the first piece of each
        // blob is 8 chars long, every following piece is prefixed by its length.
        init {
            // Each decoded piece fills the next slot in order, and the fields below read the slots
            // in a different order from their declarations.
            val decoded = arrayOfNulls<String>(10)
            var count = 0
            var blob = ""
            var blobLength = "".length
            var pieceLength = 8
            var pos = -1
            var key = 15
            while (true) {
                pos++
                decoded[count++] = decryptString(key, toXorChars(blob.substring(pos, pos + pieceLength)))
                // Moves pos past the piece, and the pos++ at the top of the loop then steps over
                // the length character that follows it.
                pos += pieceLength
                if (pos < blobLength) {
                    // The char code of the character after a piece gives the length of the next
                    // piece.
                    pieceLength = blob[pos].code
                    continue
                }
                // Key 15 runs first, then key 43, and after that the loop stops.
                if (key == 43) {
                    break
                }
                blob = ""
                blobLength = "".length
                pieceLength = 8
                pos = -1
                key = 43
            }
            DOCUMENTATION = decoded[9]!!
            BLOG = decoded[4]!!
            HOMEPAGE = decoded[2]!!
            SLACK = decoded[3]!!
            WHATS_NEW = decoded[0]!!
            YOUTUBE = decoded[7]!!
            FEEDBACK = decoded[8]!!
            TWITTER = decoded[1]!!
            ISSUE_TRACKER = decoded[6]!!
            OTHER = decoded[5]!!
        }

        private fun toXorChars(chars: String): CharArray {
            return chars.toCharArray().apply {
                // Only a one-char piece gets this extra XOR with 0x5E, and longer pieces pass
                // through unchanged.
                if (size < 2) {
                    this[0] = this[0].code.xor(0x5E).toChar()
                }
            }
        }

        private fun decryptString(keyOffset: Int, chars: CharArray): String {
            val xorKeys = intArrayOf(40, 45, 109, 119, 23, 121, 94)
            var j = 0
            while (j < chars.size) {
                // Each char is XORed with both the offset and a cycling table entry, for example
                // j=0 with key 15 uses 15 xor 40 = 39, and j=7 wraps back to entry 40.
                chars[j] = (chars[j].code xor keyOffset xor xorKeys[j % xorKeys.size]).toChar()
                ++j
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
