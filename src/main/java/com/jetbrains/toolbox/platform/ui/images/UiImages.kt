/*
 * Extension properties and functions map image keys, images and resources onto the matching
 * UiImage implementations.
 */
package com.jetbrains.toolbox.platform.ui.images

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.internal.Image

val ImageKey.uiImage: UiImage get() = KeyUiImage(this, false)
/**
 * An id image keeps both theme ids and a resource image gets the non-caching wrapper. Any other
 * kind becomes EmptyUiImage.
 */
val Image.uiImage: UiImage
    get() = when (this) {
        is Image.IdImage -> IdUiImage(lightImageId, darkImageId)
        is Image.ResourceImage -> imageResource.uiImage
        else -> EmptyUiImage
    }
val ImageResource.uiImage: UiImage get() = ResourceUiImage(this)
val ImageResource.cachingUiImage: UiImage get() = CachingResourceImage(this)

/**
 * JvmName avoids a clash with the property getter, which has the same JVM signature.
 */
@JvmName("uiImageOf") fun ImageKey.getUiImage(): UiImage = uiImage

@JvmName("cachingUiImageOf") fun ImageResource.getCachingUiImage(): UiImage = cachingUiImage
