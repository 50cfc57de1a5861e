/*
 * Wraps a parsed SVG document in a Compose Painter that rasterises it on demand. onDraw renders
 * the document into an ARGB BufferedImage at the current draw size, converts that to an
 * ImageBitmap and reuses it until the size changes. Alpha and colour filter are only stored and
 * then applied when the bitmap is drawn, so changing them never re-renders the SVG. Instances come
 * from jSvgPainter, which parses bytes with a shared loader that denies external resources.
 */
package com.jetbrains.toolbox.platform.ui.images.impl

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.github.weisj.jsvg.SVGDocument
import com.github.weisj.jsvg.parser.LoaderContext
import com.github.weisj.jsvg.parser.SVGLoader
import com.github.weisj.jsvg.parser.resources.ResourcePolicy
import com.github.weisj.jsvg.view.ViewBox
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import org.tinylog.kotlin.Logger

internal class JSvgPainter(private val svgDocument: SVGDocument) : Painter() {

    /**
     * The document's own width and height, so layouts can size the image before any rendering.
     */
    override val intrinsicSize: Size = svgDocument.size().let { size ->
        Size(size.width, size.height)
    }
    private var alpha: Float = 1f
    private var colorFilter: ColorFilter? = null

    /**
     * Starts as Unspecified, which equals no real size, so the first draw always renders.
     */
    private var previousDrawSize = Size.Unspecified
    private var cachedImageBitmap: ImageBitmap? = null

    override fun applyAlpha(alpha: Float): Boolean {
        this.alpha = alpha
        return true
    }

    override fun applyColorFilter(colorFilter: ColorFilter?): Boolean {
        this.colorFilter = colorFilter
        return true
    }

    override fun DrawScope.onDraw() {
        val bitmap = drawOrGetCachedBitmap(size)
        // Null means rendering failed; the failure stays cached for this size, so no retry happens
        // until the size changes.
        if (bitmap == null) {
            drawRect(Color.Transparent)
        } else {
            drawImage(
                image = bitmap,
                alpha = alpha,
                colorFilter = colorFilter
            )
        }
    }

    private fun drawOrGetCachedBitmap(size: Size): ImageBitmap? {
        return if (previousDrawSize == size) {
            cachedImageBitmap
        } else {
            // Cleared first so that if rendering throws, previousDrawSize is left unchanged and
            // the next draw retries instead of reusing an old bitmap.
            cachedImageBitmap = null
            val bitmap = drawToImageBitmap(size)
            previousDrawSize = size
            cachedImageBitmap = bitmap
            bitmap
        }
    }

    private fun drawToImageBitmap(size: Size): ImageBitmap? {
        return drawSVGToBufferedImage(size)?.toComposeImageBitmap()?.also { it.prepareToDraw() }
    }

    private fun drawSVGToBufferedImage(size: Size): BufferedImage? {
        // Sizes are truncated to whole pixels, e.g. a 24.7 x 16.2 draw area gives a 24 x 16 image
        // while the view box keeps 24.7 x 16.2.
        val image = BufferedImage(size.width.toInt(), size.height.toInt(), BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        return try {
            svgDocument.render(null, g, ViewBox(0f, 0f, size.width, size.height))
            image
        } catch (t: Throwable) {
            Logger.error(t, "Failed to render SVG image, falling back to placeholder")
            null
        } finally {
            // Runs on success and failure alike, so the graphics context is released either way.
            g.dispose()
        }
    }
}

private val svgLoader = SVGLoader()

/**
 * Shared by every painter; DENY_EXTERNAL keeps rendering limited to the bytes that were passed in.
 */
private val loaderContext = LoaderContext.builder()
    .externalResourcePolicy(ResourcePolicy.DENY_EXTERNAL)
    .build()

/**
 * Returns null when the loader yields no document; parse exceptions propagate to the caller.
 */
internal fun jSvgPainter(data: ByteArray): Painter? =
    svgLoader.load(ByteArrayInputStream(data), null, loaderContext)?.let { svgDocument ->
        JSvgPainter(svgDocument)
    }
