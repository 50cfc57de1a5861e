/*
 * Picks the light or dark image id by the current theme and resolves it through the resolver from
 * the composition local.
 */
package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.ui.images.impl.LocalImageIdResolver

data class IdUiImage(private val lightImageId: ImageId?, private val darkImageId: ImageId?) : UiImage {

    @Composable
    override fun resolveImage(): SourceImage {
        val imageId = if (MaterialTheme.colors.isLight) {
            lightImageId
        } else {
            darkImageId
        } ?: return SourceImage.Blank
        return LocalImageIdResolver.current.resolveImage(imageId)
    }

}
