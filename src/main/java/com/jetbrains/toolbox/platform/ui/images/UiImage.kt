package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.runtime.Composable

/**
 * Represents a possibly modifiable image that needs the resources context in order to be created
 */
sealed interface UiImage {

    /**
     * Returns the resolved source image.
     */
    @Composable
    fun resolveImage(): SourceImage
}
