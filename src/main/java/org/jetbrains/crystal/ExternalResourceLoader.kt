package org.jetbrains.crystal

/**
 * Fetches what a [SimpleHtmlView] refers to, such as an image's bytes.
 */
interface ExternalResourceLoader {
    suspend fun load(url: String): ByteArray
}
