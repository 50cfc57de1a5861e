@file:JvmName("JSvgPainterKt")

package com.jetbrains.toolbox.platform.ui.images.impl

import androidx.compose.ui.graphics.painter.Painter
import com.github.weisj.jsvg.parser.LoaderContext
import com.github.weisj.jsvg.parser.SVGLoader
import com.github.weisj.jsvg.parser.resources.ResourcePolicy
import java.io.ByteArrayInputStream

private val svgLoader = SVGLoader()

/**
 * External resources referenced by the SVG are not loaded.
 */
private val loaderContext = LoaderContext.builder()
    .externalResourcePolicy(ResourcePolicy.DENY_EXTERNAL)
    .build()

/**
 * Returns null when the loader yields no document.
 */
internal fun jSvgPainter(data: ByteArray): Painter? =
    svgLoader.load(ByteArrayInputStream(data), null, loaderContext)?.let { svgDocument ->
        JSvgPainter(svgDocument)
    }
