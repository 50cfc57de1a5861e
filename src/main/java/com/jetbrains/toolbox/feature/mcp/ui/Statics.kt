/*
 * Holds two images from the same bundled SVG resource, both loaded once when Statics is first
 * accessed.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.image.internal.getImage
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.platform.ui.images.getCachingUiImage

object Statics {
    val MCP_DEFAULT_IMAGE: Image = jvmResourceReader().image("images/mcp.svg").getImage()
    /**
     * Reads the same SVG as MCP_DEFAULT_IMAGE, but converts it through getCachingUiImage instead
     * of getImage.
     */
    val MCP_LOGO: UiImage = jvmResourceReader().image("images/mcp.svg").getCachingUiImage()
}
