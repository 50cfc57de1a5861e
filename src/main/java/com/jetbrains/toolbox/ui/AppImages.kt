/*
 * Holds the app's logo images, each created once from JVM resources when the object initializes
 * and wrapped with cachingUiImage.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.ResourceReader
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.platform.ui.images.cachingUiImage

object AppImages {
    /**
     * All three images share this reader, so it must be declared above them to be initialized
     * first.
     */
    private val reader: ResourceReader = jvmResourceReader()
    val appLogo: UiImage = reader.image("toolbox.svg").cachingUiImage
    val appLogoText: UiImage = reader.image("app-logo/text.svg").cachingUiImage
    val appLogoIcon: UiImage = reader.image("app-logo/icon.svg").cachingUiImage
}
