package com.jetbrains.toolbox.feature.academy.ui.images

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.imageKey

/**
 * Academy image keys, each built from this object's class and a name.
 */
object AcademyImageKeys {
    val Filter: ImageKey = imageKey(AcademyImageKeys::class, "filter")
    val Learn: ImageKey = imageKey(AcademyImageKeys::class, "learn")
    val Stats: ImageKey = imageKey(AcademyImageKeys::class, "stats")
}
