/*
 * Exposes the application logo as a Compose painter, loaded from the JVM resource toolbox.png into
 * one private UiImage wrapped by cachingUiImage.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.platform.ui.images.cachingUiImage

data object Resources {
    @Composable
    fun appLogo(): Painter = appLogo.resolveImage().painter()

    /**
     * Built once with the object; every appLogo() call resolves this same instance.
     */
    private val appLogo: UiImage = image(jvmResourceReader(), "toolbox.png", false).cachingUiImage
}
