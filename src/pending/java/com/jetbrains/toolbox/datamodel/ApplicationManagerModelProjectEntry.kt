/*
 * Holds one project listing entry, made of a key, a nested project record and its open items, and
 * sorts entries so that favorites come first. The entry and ProjectJson each write out toString,
 * hashCode and equals over every constructor field. Each also keeps its own companion table of
 * strings, which toString and openingKey read. Each table is filled once when the class is
 * initialized: decodeBlob splits a packed string into chunks, toXorChars adjusts one-character
 * chunks, and decryptString XORs each chunk with a key and a seven-step mask cycle.
 */
package com.jetbrains.toolbox.datamodel

/**
 * Entries compare only by favorite flag, name and lastModified, while equals uses all four fields,
 * so two unequal entries can still compare as zero.
 */
data class ApplicationManagerModelProjectEntry(
    val key: String,
    val project: ProjectJson,
    val openItems: List<OpenItem>,
    val defaultOpenItemKey: String
) : Comparable<ApplicationManagerModelProjectEntry> {
    /**
     * Computed on each read by appending a fixed entry from this class's companion table to key;
     * it is neither stored nor part of equals.
     */
    val openingKey: String
        get() = key + decodedStrings[11]

    /**
     * This nested record's equals and hashCode cover all nine fields, so the outer entry's
     * equality depends on every project detail.
     */
    data class ProjectJson(
        val name: String,
        val fullPath: String,
        val favorite: Boolean,
        val displayPath: String,
        val lastModified: Long,
        val vcsInfo: List<VcsInfo>,
        val lightIconUrl: String,
        val darkIconUrl: String,
        val type: ProjectType
    ) {

        companion object {
            /**
             * Filled once in init with 23 slots; toString reads fixed indexes from it, so the slot
             * order must match the blob layout.
             */
            private val decodedStrings: Array<String?>

            init {
                val strings = arrayOfNulls<String>(23)
                val count = decodeBlob("", 4, 40, strings, 0)
                decodeBlob("", 7, 57, strings, count)
                decodedStrings = strings
            }

            // Each chunk after the first is prefixed by its length; returns the next free slot.
            private fun decodeBlob(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
                var index = start
                var length = firstLength
                // Starting at -1 lets the loop's increment land on 0 for the first chunk, and
                // later skip each one-character length prefix.
                var offset = -1
                while (true) {
                    offset++
                    target[index++] = decryptString(key, toXorChars(blob.substring(offset, offset + length)))
                    offset += length
                    if (offset >= blob.length) {
                        return index
                    }
                    // The prefix character's code gives the next chunk's length: with firstLength
                    // 4, chars 0 to 3 form the first chunk, char 4 holds the length, and the next
                    // chunk starts at 5.
                    length = blob[offset].code
                }
            }

            private fun decryptString(key: Int, cs: CharArray): String {
                val length = cs.size
                var index = 0
                while (length > index) {
                    val c: Char = cs[index]
                    // The mask repeats every seven characters and is combined with key, so index 8
                    // uses the same mask, 33, as index 1.
                    val mask = when (index % 7) {
                        0 -> 36
                        1 -> 33
                        2 -> 31
                        3 -> 103
                        4 -> 51
                        5 -> 74
                        else -> 81
                    }
                    cs.set(index, (c.code xor (key xor mask)).toChar())
                    index++
                }
                return String(cs).intern()
            }

            private fun toXorChars(s: String): CharArray {
                val cs = s.toCharArray()
                // A one-character chunk is XORed with 81 before decryptString applies its usual
                // mask.
                if (cs.size < 2) {
                    cs[0] = (cs[0].code xor 81).toChar()
                }
                return cs
            }
        }

        /**
         * Fixed table entries are placed between the field values, which appear in declaration
         * order.
         */
        override fun `toString`(): String = decodedStrings[15] + this.name + decodedStrings[13] + this.fullPath + decodedStrings[16] + this.favorite + decodedStrings[11] + this.displayPath + decodedStrings[2] + this.lastModified + decodedStrings[10] + this.vcsInfo + decodedStrings[18] + this.lightIconUrl + decodedStrings[14] + this.darkIconUrl + decodedStrings[12] + this.type + ""

        /**
         * Uses the data-class style fold, multiplying by 31 before adding each field in
         * declaration order, with favorite counted as 1 or 0.
         */
        override fun hashCode(): Int = (((((((this.name.hashCode() * 31 + this.fullPath.hashCode()) * 31 + (if (this.favorite) 1 else 0)) * 31 + this.displayPath.hashCode()) * 31 + this.lastModified.hashCode()) * 31 + this.vcsInfo.hashCode()) * 31 + this.lightIconUrl.hashCode()) * 31 + this.darkIconUrl.hashCode()) * 31 + this.type.hashCode()

        override fun equals(o: Any?): Boolean {
            if (this === o) {
                return true
            }
            if (o !is ProjectJson) {
                return false
            }
            val json = o as ProjectJson
            if (this.name != json.name) {
                return false
            }
            if (this.fullPath != json.fullPath) {
                return false
            }
            if (this.favorite != json.favorite) {
                return false
            }
            if (this.displayPath != json.displayPath) {
                return false
            }
            if (this.lastModified != json.lastModified) {
                return false
            }
            if (this.vcsInfo != json.vcsInfo) {
                return false
            }
            if (this.lightIconUrl != json.lightIconUrl) {
                return false
            }
            return if (this.darkIconUrl != json.darkIconUrl) {
                false
            } else this.type == json.type
        }
    }

    /**
     * Favorites sort before non-favorites, and two favorites sort by name. Among non-favorites,
     * the larger lastModified comes first: with 200 and 100, 100.compareTo(200) gives -1, so the
     * 200 entry is placed ahead. Equal timestamps fall back to name.
     */
    override fun compareTo(
        other: ApplicationManagerModelProjectEntry
    ): Int {
        val result: Int
        result = if (this.project.favorite && other.project.favorite) {
            this.project.name.compareTo(other.project.name)
        } else if (this.project.favorite && !other.project.favorite) {
            -1
        } else if (!this.project.favorite && other.project.favorite) {
            return 1
        } else if (this.project.lastModified == other.project.lastModified) {
            return this.project.name.compareTo(other.project.name)
        } else {
            other.project.lastModified.compareTo(this.project.lastModified)
        }
        return result
    }

    override fun `toString`(): String = decodedStrings[8] + this.key + decodedStrings[5] + this.project + decodedStrings[6] + this.openItems + decodedStrings[10] + this.defaultOpenItemKey + ""

    /**
     * Mixes the four fields with the same 31-multiplier fold as ProjectJson, so it covers the same
     * fields that equals checks.
     */
    override fun hashCode(): Int = ((this.key.hashCode() * 31 + this.project.hashCode()) * 31 + this.openItems.hashCode()) * 31 + this.defaultOpenItemKey.hashCode()

    override fun equals(o: Any?): Boolean {
        if (this === o) {
            return true
        }
        if (o !is ApplicationManagerModelProjectEntry) {
            return false
        }
        val entry = o as ApplicationManagerModelProjectEntry
        if (this.key != entry.key) {
            return false
        }
        if (this.project != entry.project) {
            return false
        }
        if (this.openItems != entry.openItems) {
            return false
        }
        return this.defaultOpenItemKey == entry.defaultOpenItemKey
    }

    companion object {
        private val decodedStrings: Array<String?>

        /**
         * This table has 14 slots, filled by two decodeBlob calls in sequence, and the second call
         * starts at the slot returned by the first; toString and openingKey read fixed indexes
         * from it.
         */
        init {
            val strings = arrayOfNulls<String>(14)
            val count = decodeBlob("", 5, 124, strings, 0)
            decodeBlob("", 9, 35, strings, count)
            decodedStrings = strings
        }

        // Each chunk after the first is prefixed by its length; returns the next free slot.
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // Walks the blob the same way as the ProjectJson companion's decodeBlob; only the
            // masks in decryptString and toXorChars differ.
            var index = start
            var length = firstLength
            var offset = -1
            while (true) {
                offset++
                target[index++] = decryptString(key, toXorChars(blob.substring(offset, offset + length)))
                offset += length
                if (offset >= blob.length) {
                    return index
                }
                length = blob[offset].code
            }
        }

        private fun decryptString(key: Int, cs: CharArray): String {
            val length = cs.size
            var index = 0
            while (length > index) {
                val c: Char = cs[index]
                val position = index % 7
                val mask = when (position) {
                    0 -> 71
                    1 -> 110
                    2 -> 47
                    3 -> 110
                    4 -> 112
                    5 -> 34
                    else -> 18
                }
                val combined = key xor mask
                val decoded: Char = (c.code xor combined).toChar()
                cs.set(index, decoded)
                index++
            }
            val decodedString = String(cs).intern()
            return decodedString
        }

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // Single-character chunks get an extra XOR with 18, the same value as
                // decryptString's last mask.
                cs[0] = (cs[0].code xor 18).toChar()
            }
            return cs
        }
    }
}
