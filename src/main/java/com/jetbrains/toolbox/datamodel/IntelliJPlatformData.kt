/*
 * Exposes four property names as JVM-visible top-level fields. All four are filled from one table,
 * decoded at file initialization with a two-block, length-prefixed XOR scheme.
 */
package com.jetbrains.toolbox.datamodel

/**
 * The table must be decoded before the public fields below, since their initializers index into
 * it.
 */
private val platformStrings = decodePlatformStrings()

/**
 * The fields take table entries out of order: config is 2, system 0, plugins 3 and log 1.
 */
@JvmField
val idea_config_path_property: String = platformStrings[2]

@JvmField
val idea_system_path_property: String = platformStrings[0]

@JvmField
val idea_plugins_path_property: String = platformStrings[3]

@JvmField
val idea_log_path_property: String = platformStrings[1]

// Decodes the string table from two encoded blocks; each entry is prefixed by its length.
private fun decodePlatformStrings(): Array<String> {
    val strings: Array<String> = Array(4) { "" }

    var idx = 0
    var arrayString = ""
    var arrayIdx = arrayString.length
    var arrayIdxStep = 16
    var xorKey = 79
    var secondBlock = false
    var done = false
    var i = -1
    while (!done) {
        i++
        val encodedString = arrayString.substring(i, i + arrayIdxStep)
        strings[idx++] = decodeString(xorKey, encodedString.toXorChars())
        i += arrayIdxStep
        if (i < arrayIdx) {
            arrayIdxStep = arrayString[i].code
        } else if (!secondBlock) {
            i = -1
            arrayString = ""
            arrayIdx = arrayString.length
            arrayIdxStep = 16
            xorKey = 8
            secondBlock = true
        } else {
            done = true
        }
    }
    return strings
}

private fun String.toXorChars(): CharArray {
    val chars = this.toCharArray()
    // A single-character entry is XORed once more with 0x5C, the same value as the table's last
    // positional key, before the common pass.
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x5c).toChar()
    return chars
}

private fun decodeString(i: Int, chars: CharArray): String {
    chars.forEachIndexed { index, char ->
        val key = when (index % 7) {
            0 -> 0x42
            1 -> 0x19
            2 -> 0x0F
            3 -> 0x2A
            4 -> 0x54
            5 -> 0x0B
            else -> 0x5C
        }

        chars[index] = (char.code xor (i xor key)).toChar()
    }
    // Interning lets equal decoded strings share one instance.
    return String(chars).intern()
}
