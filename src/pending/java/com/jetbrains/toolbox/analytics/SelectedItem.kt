/*
 * Builds a fixed set of SelectedItem event values and maps incoming strings onto them. Each value
 * is an EventData pair whose key and value text come from itemStrings, which unpackAll fills when
 * the companion initializes, by splitting packed strings into chunks and XOR-decoding each chunk.
 * mapValueToEventData compares its receiver against a second decoded table, mappingStrings, and
 * returns the matching shared instance.
 */
package com.jetbrains.toolbox.analytics

import com.jetbrains.toolbox.datamodel.SelfSettings
import org.tinylog.kotlin.Logger

/**
 * The private constructor limits callers to the shared instances declared in the companion.
 */
class SelectedItem private constructor(selectedItem: String) : EventData(itemStrings[12] to selectedItem) {

    companion object {
        /**
         * Yields 13 entries, indices 0 to 12; index 12 is the key used by every instance.
         */
        private val itemStrings: Array<String> = unpackAll(
            13,
            "", 9, 25,
            "", 11, 57,
            0x55, intArrayOf(74, 105, 63, 55, 63, 71, 85)
        )

        val Rollback: SelectedItem = SelectedItem(itemStrings[2])
        val InstallSkipped: SelectedItem = SelectedItem(itemStrings[9])
        val Settings: SelectedItem = SelectedItem(itemStrings[4])
        val Uninstall: SelectedItem = SelectedItem(itemStrings[0])
        val Show: SelectedItem = SelectedItem(itemStrings[1])
        val Update: SelectedItem = SelectedItem(itemStrings[7])
        val SkipUpdate: SelectedItem = SelectedItem(itemStrings[11])
        val Downgrade: SelectedItem = SelectedItem(itemStrings[3])
        val ConfigureResharper: SelectedItem = SelectedItem(itemStrings[6])
        val OtherVersions: SelectedItem = SelectedItem(itemStrings[5])
        val Remove: SelectedItem = SelectedItem(itemStrings[8])
        val WhatsNew: SelectedItem = SelectedItem(itemStrings[10])

        private val mappingStrings: Array<String> = unpackAll(
            14,
            "", 6, 127,
            "", 23, 28,
            0x7b, intArrayOf(121, 81, 67, 38, 107, 100, 123)
        )

        /**
         * Returns null for unrecognised text after logging it; mappingStrings[7] and [13] both
         * resolve to Update.
         */
        fun String.mapValueToEventData(): EventData? {
            // The flag is read before matching and written only when it was false, whatever the
            // match result.
            val flag = EventGenerator.readFlag()
            val result = when (this) {
                mappingStrings[7] -> Update
                mappingStrings[10] -> ConfigureResharper
                mappingStrings[3] -> Show
                mappingStrings[13] -> Update
                mappingStrings[2] -> Uninstall
                mappingStrings[8] -> Rollback
                mappingStrings[6] -> WhatsNew
                mappingStrings[4] -> SkipUpdate
                mappingStrings[1] -> OtherVersions
                mappingStrings[5] -> Downgrade
                mappingStrings[11] -> InstallSkipped
                mappingStrings[9] -> Settings
                else -> {
                    Logger.info(mappingStrings[12] + this)
                    null
                }
            }
            if (!flag) {
                SelfSettings.writeFlag("")
            }
            return result
        }

        // Strings are kept in two packed blobs; every chunk after the first is prefixed by its length.
        private fun unpackAll(
            count: Int,
            firstPacked: String, firstChunkLength: Int, firstKey: Int,
            secondPacked: String, secondChunkLength: Int, secondKey: Int,
            singleCharMask: Int, salts: IntArray
        ): Array<String> {
            // Slots are filled in order across both blobs; the cast holds only if together they
            // supply exactly count chunks.
            val result = arrayOfNulls<String>(count)
            val next = unpackStrings(result, 0, firstPacked, firstChunkLength, firstKey, singleCharMask, salts)
            unpackStrings(result, next, secondPacked, secondChunkLength, secondKey, singleCharMask, salts)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unpackStrings(
            target: Array<String?>, startIndex: Int, packed: String, firstChunkLength: Int, key: Int,
            singleCharMask: Int, salts: IntArray
        ): Int {
            var index = startIndex
            // Starting at -1 lets the loop's increment land on 0 for the first chunk and later
            // step past each length prefix: with a first length of 3, characters 0 to 2 are
            // decoded, offset becomes 3, packed[3].code gives the next length, and reading resumes
            // at 4.
            var offset = -1
            var chunkLength = firstChunkLength
            while (true) {
                offset++
                target[index++] = decode(key, packed.substring(offset, offset + chunkLength).toCharArray(), singleCharMask, salts)
                offset += chunkLength
                if (offset >= packed.length) {
                    return index
                }
                chunkLength = packed[offset].code
            }
        }

        private fun decode(key: Int, chars: CharArray, singleCharMask: Int, salts: IntArray): String {
            // A one-character chunk gets an extra mask before the general pass below.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor singleCharMask).toChar()
            }
            for (position in chars.indices) {
                // Salts repeat every seven positions, so position 8 uses salts[1].
                chars[position] = (chars[position].code xor (key xor salts[position % 7])).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
