package com.jetbrains.toolbox.platform.ui.images

import com.jetbrains.toolbox.platform.image.ImageKey

/**
 * Turns an [ImageKey] into a picture for the light or dark theme; null when this provider has none for the key.
 * Providers are found with java.util.ServiceLoader.
 */
interface ImageProvider {
    fun resolveImage(key: ImageKey, isDark: Boolean): SourceImage?
}
