package com.jetbrains.toolbox.common.formatting

import java.util.Locale

/** A size for people: "950 B", "1.5 KB", "2.3 GB" (powers of 1024), with [decimals] digits after the point. */
fun humanFileSize(bytes: Long, decimals: Int = 1): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB", "PB")
    var value = bytes.toDouble() / 1024
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return String.format(Locale.ROOT, "%.${decimals}f %s", value, units[unit])
}

@JvmName("humanFileSizeOf")
fun Long.humanFileSize(decimals: Int = 1): String = humanFileSize(this, decimals)
