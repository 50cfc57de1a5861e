/*
 * Builds a time zone constant by decoding a string with file-local XOR helpers that work like
 * those in LocalApplicationsHistory but use their own constants.
 */
package com.jetbrains.toolbox

import java.time.ZoneId

/**
 * ZoneId.of throws DateTimeException here if the decoded text is not a valid zone id.
 */
internal val JETBRAINS_ACCOUNT_TIMEZONE: ZoneId = ZoneId.of(xorDecode(40, stringToChars("")))

private fun stringToChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x66).toChar()
    }
    return cs
}

private fun xorDecode(offset: Int, cs: CharArray): String {
    for (i in cs.indices) {
        val key = when (i % 7) {
            0 -> 0x1E
            1 -> 0x3E
            2 -> 0x45
            3 -> 0x2B
            4 -> 0x2E
            5 -> 0x46
            else -> 0x66
        }
        cs[i] = (cs[i].code xor (offset xor key)).toChar()
    }
    return String(cs).intern()
}
