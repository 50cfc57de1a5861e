package com.jetbrains.toolbox.common

/** A file name extension without the dot ("zip", "tar.gz"), with an optional description for file choosers. */
data class FileExtension(val value: String, val description: String? = null) {
    val withDot: String get() = ".$value"

    /** The file name [name] with this extension, e.g. "icon" gives "icon.svg". */
    fun appendTo(name: String): String = name + withDot

    fun matches(fileName: String): Boolean = fileName.endsWith(withDot, ignoreCase = true)

    override fun toString(): String = value
}
