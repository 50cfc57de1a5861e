/*
 * Resolves image keys to source images for one theme by asking SPI-loaded providers once per key
 * and caching what they return, with Blank when no provider matches.
 */
package com.jetbrains.toolbox.platform.ui.images.impl

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.theme.Theme
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
public class ImageResolver(private val theme: Theme) {

    private val provider: ImageProvider = SpiImageProvider()
    private val _cache = ConcurrentHashMap<ImageKey, SourceImage>()

    /**
     * computeIfAbsent resolves each key only once, even under concurrent first requests, and keeps
     * the result for the resolver's lifetime, so cached entries do not follow later changes of
     * theme.isDark().
     */
    public fun resolveImage(key: ImageKey): SourceImage =
        _cache.computeIfAbsent(key, ::doResolveImage)

    /**
     * Blank instead of null lets misses be cached too, since computeIfAbsent stores nothing for a
     * null result and would retry every time.
     */
    private fun doResolveImage(key: ImageKey): SourceImage =
        provider.resolveImage(key, theme.isDark()) ?: SourceImage.Blank
}
