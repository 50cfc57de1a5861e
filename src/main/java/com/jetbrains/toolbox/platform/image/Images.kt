package com.jetbrains.toolbox.platform.image

import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.resource.ResourceReader

/** Names an icon of the program's set; image providers turn it into a picture for the current theme. */
data class ImageKey(val id: String)

fun imageKey(id: String): ImageKey = ImageKey(id)

enum class ImageType { SVG, PNG }

/** Image bytes that may differ between the light and the dark theme. */
fun interface ImageResource {
    fun readImageData(isDark: Boolean): ImageData?
}

/**
 * An image read through [reader] from [path], its type taken from the extension. A dark variant is looked for as
 * "name_dark.ext" beside it. Tinting (colouring the image like text) is allowed when [allowTint] is set.
 */
fun image(reader: ResourceReader, path: String, allowTint: Boolean = true): ImageResource {
    val type = if (path.endsWith(".png", ignoreCase = true)) ImageType.PNG else ImageType.SVG
    val darkPath = path.substringBeforeLast('.') + "_dark." + path.substringAfterLast('.')
    return ImageResource { isDark ->
        val bytes = (if (isDark) reader.read(darkPath) else null) ?: reader.read(path)
        bytes?.let { ImageData(it, type, withMask = !allowTint) }
    }
}

@JvmName("imageFrom")
fun ResourceReader.image(path: String, allowTint: Boolean = true): ImageResource = image(this, path, allowTint)
