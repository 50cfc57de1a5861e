package com.jetbrains.toolbox.platform.ui.images.impl

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage

/**
 * The program's own images: a key's id names a file under images/ in the program's resources ("generic/add" is
 * images/generic/add.svg, or .png), with a "_dark" variant beside it for the dark theme. Generic icons may be tinted
 * like text; logos and file-type images keep their colours. Found by [SpiImageProvider] through META-INF/services.
 */
class ResourceImageProvider : ImageProvider {
    private val reader = jvmResourceReader()

    override fun resolveImage(key: ImageKey, isDark: Boolean): SourceImage? =
        listOf("svg", "png").firstNotNullOfOrNull { ext ->
            image(reader, "images/${key.id}.$ext", allowTint = key.id.startsWith("generic/")).readImageData(isDark)
        }?.decode()
}
