/*
 * Holds one shared instance of image keys, each built once by imageKey from a fixed path string.
 */
package com.jetbrains.toolbox.feature.academy.ui.images

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.imageKey

/**
 * Academy image keys, named under "academy/".
 */
object AcademyImageKeys {
    /**
     * These keys are created together when the object is first accessed.
     */
    val filter: ImageKey = imageKey("academy/filter")
    val learn: ImageKey = imageKey("academy/learn")
    val stats: ImageKey = imageKey("academy/stats")
}
