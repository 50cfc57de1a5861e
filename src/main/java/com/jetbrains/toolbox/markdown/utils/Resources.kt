/*
 * Reads a classpath resource as text and throws when the resource is absent.
 */
package com.jetbrains.toolbox.markdown.utils

object Resources {
    fun text(path: String) = this::class.java.getResourceAsStream(path)?.bufferedReader()?.use { it.readText() }!!
}
