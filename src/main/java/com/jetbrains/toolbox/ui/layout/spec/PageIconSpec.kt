/*
 * Image plus its display size, shared by title-bar icons and sidebar items.
 */
package com.jetbrains.toolbox.ui.layout.spec

import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.ui.layout.models.PageIconSize

data class PageIconSpec(
    val image: UiImage,
    val size: PageIconSize,
)
