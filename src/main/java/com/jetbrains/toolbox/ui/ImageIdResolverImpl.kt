/*
 * Turns an image id into a decoded SourceImage, decoding again only when the cache hands back a
 * different ImageData instance for that id.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.images.impl.ImageIdResolver
import com.jetbrains.toolbox.platform.ui.images.impl.decode
import java.util.concurrent.ConcurrentHashMap

class ImageIdResolverImpl(
    private val imageCache: ImageCache
) : ImageIdResolver {

    private class CachedSourceImage(
        val origin: ImageData?,
        val sourceImage: SourceImage
    )

    private val _cache = ConcurrentHashMap<ImageId, CachedSourceImage>()

    override fun resolveImage(imageId: ImageId): SourceImage {
        val data = imageCache.resolve(imageId) ?: return SourceImage.Blank

        /**
         * compute runs atomically per key. It keeps the entry only if its origin is the very same
         * object (===), and otherwise decodes and stores the result. A failed decode is cached as
         * Blank.
         */
        return checkNotNull(_cache.compute(imageId) { _, cached ->
            cached?.takeIf { cached.origin === data } ?: CachedSourceImage(data, data.decode() ?: SourceImage.Blank)
        }) { "`_cache.compute()` returned `null`" }.sourceImage
    }
}
