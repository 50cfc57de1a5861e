/*
 * Contract for turning an ImageId into a SourceImage; an implementation is provided through
 * LocalImageIdResolver.
 */
package com.jetbrains.toolbox.platform.ui.images.impl

import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.ui.images.SourceImage

public interface ImageIdResolver {

    public fun resolveImage(imageId: ImageId): SourceImage
}
