/*
 * Builds an application-manager model entry from a project. It picks the entry's default open item
 * and forms its id from a prefix decoded at class load plus the project's full path.
 */
@file:JvmName("ApplicationManagerModelProjectEntryKt")

package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.Project

fun fromProject(project: Project): ApplicationManagerModelProjectEntry {
    // Takes the last open item whose application type and channel both match the project's default
    // key.
    val openItem = project.openItems()
        .findLast {
            it.applicationType == project.defaultOpenItemKey.applicationId
                    && it.channelId == project.defaultOpenItemKey.channelId
        }

    // Falls back to the first open item's key, then to an empty string when the project has no
    // open items.
    val openItemKey = openItem?.key ?: project.openItems().firstOrNull()?.key ?: ""

    return ApplicationManagerModelProjectEntry(
        id = "${decodedStrings[0]}${project.fullPath}",
        json = ApplicationManagerModelProjectEntry.ProjectJson(
            project.name,
            project.fullPath,
            project.favorite,
            project.displayPath,
            project.lastModified.toEpochMilli(),
            project.vcsInfo,
            project.lightIconUrl,
            project.darkIconUrl,
            project.type
        ),
        openItemKeys = project.openItems(),
        defaultOpenItemKey = openItemKey,
    )
}

// Strings are kept encoded and decoded once when the file class is initialized.
private val decodedStrings: Array<String> = run {
    // The source is read in chunks. The first chunk spans 8 chars, and each later chunk is
    // preceded by one char whose code gives its length. For example, after chunk 0..7, the char at
    // index 8 sets the length of the chunk starting at index 9.
    val result = Array(2) { "" }
    var count = 0
    val source = ""
    val length = source.length
    var chunkLength = 8
    var position = -1
    while (true) {
        position++
        result[count++] = source.substring(position, position + chunkLength).toMaskedCharArray().decode(87)
        position += chunkLength
        if (position >= length) break
        chunkLength = source[position].code
    }
    result
}

private fun String.toMaskedCharArray(): CharArray {
    val ret = toCharArray()
    // Only a single-char chunk has its char XORed with 0x47 before decoding.
    if (ret.size < 2) ret[0] = (ret[0].code xor 0x47).toChar()
    return ret
}

private fun CharArray.decode(key: Int): String {
    // Each char is XORed with the key combined with a constant that cycles every 7 indices, and
    // the resulting string is interned.
    forEachIndexed { index, c ->
        set(index, (c.code xor (key xor
            when (index % 7) {
                0 -> 0x3D
                1 -> 0x57
                2 -> 0x05
                3 -> 0x17
                4 -> 0x35
                5 -> 0x3B
                else -> 0x47
            }
        )).toChar())
    }
    return String(this).intern()
}
