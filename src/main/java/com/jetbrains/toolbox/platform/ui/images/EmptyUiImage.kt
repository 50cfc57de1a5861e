/*
 * Supplies a UiImage that always resolves to Blank.
 */
package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.runtime.Composable

object EmptyUiImage : UiImage {

    @Composable
    override fun resolveImage(): SourceImage {
        return SourceImage.Blank
    }
}
