package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.image.internal.ImageData
import okio.Path

/**
 * What the image cache holds for an image id: the image and the file it came from, or the
 * knowledge that there is none.
 */
sealed interface CacheValue {
    data class CachedImage(val imageData: ImageData, val sourcePath: Path?) : CacheValue

    data object NoImage : CacheValue
}
