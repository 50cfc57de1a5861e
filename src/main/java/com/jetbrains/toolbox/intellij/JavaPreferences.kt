package com.jetbrains.toolbox.intellij

import java.util.prefs.Preferences

/**
 * Values kept in the user's Java preferences under the maker's node, which the IDEs share.
 * [path] names a child node ("" for the node itself).
 */
object JavaPreferences {
    private fun node(path: String): Preferences = Preferences.userRoot().node("jetbrains").node(path)

    fun read(path: String, key: String): String? = node(path).get(key, null)

    fun write(path: String, key: String, value: String) {
        node(path).apply {
            put(key, value)
            flush()
        }
    }

    fun remove(path: String, key: String) {
        node(path).apply {
            remove(key)
            flush()
        }
    }
}
