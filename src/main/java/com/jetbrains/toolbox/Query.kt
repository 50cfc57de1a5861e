/*
 * Checks a JSON query object against a map of named property values and collects messages for
 * comparisons that fail. Each query entry is either a plain value, matched through the operator
 * table, or an object mapping operator names to operands. All comparisons go through compareTo,
 * which coerces both sides to Int, Version or String. Operator names and fixed messages come from
 * a string table in the companion object, built once by decodeInto. The file-level mask and decode
 * build ERROR_MESSAGE the same way with their own constants.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Decoded once when the file loads, with key 45, through the file-level helpers below, which are
 * separate from the companion's.
 */
@JvmField
val ERROR_MESSAGE: String = decode(45, mask(""))

/**
 * A one-character input is xored with 0x5a first; longer inputs are left as is for decode.
 */
private fun mask(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x5a).toChar()
  }
  return chars
}

// Decodes an obfuscated string with a position-dependent xor
private fun decode(key: Int, chars: CharArray): String {
  // With key 45, index 3 uses salt 83, so that char is xored with 45 xor 83 = 126.
  for (i in chars.indices) {
    val salt = when (i % 7) {
      0 -> 114
      1 -> 11
      2 -> 10
      3 -> 83
      4 -> 33
      5 -> 109
      else -> 90
    }
    chars[i] = (chars[i].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}

/**
 * Evaluates a JSON query against the known [properties].
 * A query value is either a plain value that has to equal the property, or an object
 * of comparison operators; every failed comparison adds its message to the result.
 */
class Query(private val properties: Map<String, Any> = mapOf()) {
    /**
     * Six predicates keyed by table entries, each turning the sign of compareTo into a result: ==
     * 0, != 0, > 0, >= 0, < 0 and <= 0.
     */
    private val operators = mapOf(
        strings[2] to { property: Any, propertyValue: Any -> compareTo(property, propertyValue) == 0 },
        strings[7] to { property: Any, propertyValue: Any -> compareTo(property, propertyValue) != 0 },
        strings[5] to { property: Any, propertyValue: Any -> compareTo(property, propertyValue) > 0 },
        strings[14] to { property: Any, propertyValue: Any -> compareTo(property, propertyValue) >= 0 },
        strings[11] to { property: Any, propertyValue: Any -> compareTo(property, propertyValue) < 0 },
        strings[10] to { property: Any, propertyValue: Any -> compareTo(property, propertyValue) <= 0 }
    )

    /**
     * Any query key missing from properties, or any operator name not in the table, ends
     * evaluation at once with a one-element list holding a fixed message, and messages gathered so
     * far are dropped.
     */
    fun evaluate(query: JsonObject): List<String> {
        val messages = mutableListOf<String>()
        for (key in query.keys) {
            if (!properties.keys.contains(key)) return listOf(strings[1])
            val value = query[key]
            if (value is JsonObject) {
                for (operator in value.keys) {
                    if (operator == strings[8]) continue
                    if (!operators.containsKey(operator)) return listOf(strings[4])
                    val compare = operators.getValue(operator)
                    val property = properties.getValue(key)
                    // A missing or JSON-null operand is compared as an empty string.
                    val propertyValue = value[operator]?.jsonPrimitive?.contentOrNull ?: ""
                    if (!compare(property, propertyValue)) {
                        // The failure text is read from a sibling entry of the operator object,
                        // with its placeholder replaced by the property's string form; if that
                        // entry is absent, an empty message is added.
                        val details = value[strings[3]]?.jsonPrimitive?.contentOrNull ?: ""
                        val message = details.replace(strings[12], "$property")
                        messages.add(message)
                    }
                }
            } else {
                // A plain value is matched through a single table operator; a mismatch ends
                // evaluation with the same fixed message as an unknown operator rather than adding
                // to messages.
                val propertyValue = value?.jsonPrimitive?.contentOrNull ?: ""
                val compare = operators.getValue(strings[6])
                val property = properties[key] ?: ""
                if (!compare(property, propertyValue)) return listOf(strings[4])
            }
        }
        return messages
    }

    /**
     * Int takes precedence over Version: if either side is Int, both go through toInt, so property
     * 5 against operand "7" gives 5.compareTo(7) < 0. Otherwise, if either side is a Version, both
     * become Versions. In all other cases the toString forms are compared lexicographically, so
     * "10" sorts before "9".
     */
    private fun compareTo(left: Any, right: Any): Int {
        val toStringComparison = { left.toString().compareTo(right.toString()) }
        return when {
            left is Int || right is Int -> toInt(left).compareTo(toInt(right))
            left is Version || right is Version -> toVersion(left).compareTo(toVersion(right))
            else -> toStringComparison()
        }
    }

    /**
     * Strings are parsed in base 10, so a non-numeric string throws NumberFormatException; values
     * that are neither Number nor String count as 0.
     */
    private fun toInt(x: Any): Int {
        return when (x) {
            is Number -> x.toInt()
            is String -> x.toInt(10)
            else -> 0
        }
    }

    /**
     * Strings are parsed into a Version, and any other non-Version value falls back to
     * Version.ZERO.
     */
    private fun toVersion(x: Any): Version {
        return when (x) {
            is Version -> x
            is String -> Version(x)
            else -> Version.ZERO
        }
    }

    private companion object {
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(15)
            // decodeInto returns the next free slot, so the second blob (first chunk length 6, key
            // 9) continues after the first (first length 10, key 60) in the 15-slot table.
            val count = decodeInto(decoded, 0, "", 10, 60)
            decodeInto(decoded, count, "", 6, 9)
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        // Splits a blob of length-prefixed chunks and decodes each chunk with the given key.
        private fun decodeInto(target: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
            // Index starts at -1, so the first chunk is blob[0 until firstLength]. Index then
            // lands on the prefix char, whose code becomes the next length, and the next pass
            // starts one past it. The function returns once index reaches the end of the blob.
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                target[count++] = decode(key, prepare(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) return count
                length = blob[index].code
            }
        }

        /**
         * Same rule as the file-level mask but with 0x23: only one-character chunks are flipped.
         */
        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x23).toChar()
            }
            return chars
        }

        /**
         * Same per-index xor as the file-level decode, with its own mask sequence; interning
         * shares equal strings.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 45
                    1 -> 1
                    2 -> 85
                    3 -> 68
                    4 -> 47
                    5 -> 78
                    else -> 35
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
