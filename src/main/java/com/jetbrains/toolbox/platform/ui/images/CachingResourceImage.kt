/*
 * Wraps an image resource so its decoded image is reused until the theme switches between light
 * and dark, when the data is read and decoded again.
 */
package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.ui.images.impl.decode

class CachingResourceImage(private val imageResource: ImageResource) : UiImage {
    /**
     * Only one result is kept, so alternating themes decode on every switch.
     */
    private var cachedResult: SourceImage? = null
    private var cachedDark = false

    @Composable
    override fun resolveImage(): SourceImage {
        val isDark = !MaterialTheme.colors.isLight
        val cachedResult = cachedResult

        return if (cachedResult != null && cachedDark == isDark) {
            cachedResult
        } else {
            val imageData = imageResource.readImageData(isDark)
            // Missing data for the theme caches Blank like any decoded image.
            val driverImage = imageData?.let { it.decode() } ?: SourceImage.Blank
            this.cachedResult = driverImage
            this.cachedDark = isDark
            driverImage
        }
    }
}
