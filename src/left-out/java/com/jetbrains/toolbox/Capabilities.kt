/*
 * Collects host facts (build version, OS type, kernel name and version parts, CPU architecture,
 * glibc version) into one key-value map and checks requirement JSON against it through Query,
 * returning the issues found. Keys come from the companion's strings array, which unpack and
 * decode build once when the companion initializes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

class Capabilities(overrideCapabilities: Map<String, Any> = emptyMap()) {
    /**
     * Map addition lets overrideCapabilities replace any same-keyed host value. Kernel version
     * parts missing from components become empty strings, so with components [5, 15] the third
     * entry is "".
     */
    private val capabilities: Map<String, Any> = mapOf(
        strings[3] to Version(Build.version),
        strings[12] to OS.type,

        strings[5] to OS.kernelName,
        strings[0] to OS.kernelVersion.components.getOrElse(0) { "" },
        strings[4] to OS.kernelVersion.components.getOrElse(1) { "" },
        strings[7] to OS.kernelVersion.components.getOrElse(2) { "" },
        strings[2] to OS.kernelVersion,

        strings[1] to OS.cpuArch,
        strings[6] to OS.glibcVersion
    ) + overrideCapabilities

    fun checkCompatibilityIssues(requirements: JsonObject): List<String> {
        return Query(capabilities).evaluate(requirements)
    }

    fun checkCompatibilityIssues(feedItem: RemoteFeedItem): List<String> {
        // A package without requirements is checked against an empty JsonObject rather than
        // skipped.
        return checkCompatibilityIssues(feedItem.getPackage().requirements ?: JsonObject(emptyMap()))
    }

    fun dump() {
        capabilities.forEach { (key, value) -> Logger.info(key + strings[11] + value) }
    }

    companion object {
        private val strings: Array<String> = (unpack("", 16, 86) + unpack("", 3, 16)).toTypedArray()

        // Splits a packed string into length-prefixed parts and decodes each of them
        private fun unpack(packed: String, firstLength: Int, key: Int): List<String> {
            val result = ArrayList<String>()
            var length = firstLength
            var start = 0
            while (true) {
                // The first part's length is firstLength; each later part is preceded by one char
                // whose code is its length, and that char is skipped before reading.
                result.add(decode(key, mask(packed.substring(start, start + length))))
                start += length
                if (start >= packed.length) break
                length = packed[start].code
                start++
            }
            return result
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The salt cycles every seven chars, so index 9 uses salt 103 (9 % 7 = 2).
                val salt = when (index % 7) {
                    0 -> 14
                    1 -> 37
                    2 -> 103
                    3 -> 46
                    4 -> 79
                    5 -> 54
                    else -> 79
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

}
