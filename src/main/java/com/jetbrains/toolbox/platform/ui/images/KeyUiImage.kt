/*
 * Looks up an image by key through the composition-local resolver, optionally returning a copy
 * with tinting disallowed.
 */
package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.ui.images.impl.LocalImageResolver

data class KeyUiImage(private val imageKey: ImageKey, private val noTint: Boolean) : UiImage {

    @Composable
    override fun resolveImage(): SourceImage {
        val current = LocalImageResolver.current.resolveImage(imageKey)
        return if (noTint) current.noTint() else current
    }

}
