/*
 * Reads and decodes a resource image for the current theme and remembers the result in the
 * composition.
 */
package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.ui.images.impl.decode

data class ResourceUiImage(private val imageResource: ImageResource) : UiImage {
    @Composable
    override fun resolveImage(): SourceImage {
        val isDark = !MaterialTheme.colors.isLight
        // The keys make the data be read again when the theme flips or an unequal instance
        // replaces this one, because remember compares keys by equality.
        val driverImage = remember(this, isDark) {
            imageResource.readImageData(isDark)?.let { it.decode() } ?: SourceImage.Blank
        }
        return driverImage
    }

}
