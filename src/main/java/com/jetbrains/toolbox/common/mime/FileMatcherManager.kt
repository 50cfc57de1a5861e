/*
 * Finds a path's media type by its extension in a map built lazily, by reflection, from the
 * MediaType fields of the objects nested in MediaTypes.
 */
package com.jetbrains.toolbox.common.mime

import com.jetbrains.toolbox.platform.mime.MediaType
import com.jetbrains.toolbox.platform.mime.MediaTypes
import okio.Path

/** Tells a file's media type from its extension, by the names of the [MediaTypes] constants ("png" -> PNG). */
object FileMatcherManager {
    private val aliases = mapOf("kt" to "kotlin", "kts" to "kotlin", "md" to "markdown", "txt" to "plain", "htm" to "html")

    private val byExtension: Map<String, MediaType> by lazy {
        // When two groups share a field name, toMap keeps the later one.
        MediaTypes::class.java.declaredClasses.flatMap { group ->
            val instance = group.getField("INSTANCE").get(null)
            group.declaredFields.filter { it.type == MediaType::class.java }.map { field ->
                field.isAccessible = true
                field.name.lowercase() to field.get(instance) as MediaType
            }
        }.toMap()
    }

    fun getMediaType(path: Path): MediaType? {
        // A name with no dot gives an empty extension and null; "Main.KT" gives "kt", which is
        // looked up as "kotlin".
        val extension = path.name.substringAfterLast('.', "").lowercase().ifEmpty { return null }
        return byExtension[aliases[extension] ?: extension]
    }
}
