package com.jetbrains.toolbox.tools.image

import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.ImageId
import okio.Path

/**
 * Also an ImageCache, so it serves resolve(). ImageId.resolve() goes through INSTANCE, which
 * starts as null, so every lookup returns null until an instance is assigned.
 */
interface ImageManager : ImageCache {
    /**
     * Converts a source image file into a platform-supported image format and returns its unique identifier.
     *
     * @param path the path to the input image file
     * @param force whether to force the conversion
     * @return the [ImageId] for the converted image, or null if the image couldn't be converted
     */
    override suspend fun convert(path: Path, force: Boolean): ImageId?

    /**
     * Retrieves the file path associated with the given [ImageId], if available.
     *
     * @param id the unique identifier of the image
     * @return the file [Path] of the image, or null otherwise
     */
    fun getPathOrNull(id: ImageId): Path?

    companion object {
        /**
         * Global singleton instance of the [ImageManager].
         */
        var INSTANCE: ImageManager? = null
    }
}
