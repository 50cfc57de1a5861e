/*
 * Parses SVG bytes once into a document. On each draw it rasterizes that document with
 * antialiasing into an ARGB bitmap the size of the draw area and hands the bitmap to Compose. If
 * rendering throws, the bitmap is filled magenta instead.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.github.weisj.jsvg.SVGDocument
import com.github.weisj.jsvg.view.ViewBox

import java.awt.Color
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream

import org.tinylog.kotlin.Logger

class JSvgPainter(byteArray: ByteArray) : Painter() {
    /**
     * Loaded once at construction; the !! makes construction throw if loading yields null.
     */
    private val svgDoc: SVGDocument = ByteArrayInputStream(byteArray).use { svgLoader.load(it) }!!

    override fun DrawScope.onDraw() {
        // Fractional sizes are truncated, so a 31.7 by 20.2 area gives a 31 by 20 bitmap.
        val image = BufferedImage(size.width.toInt(), size.height.toInt(), BufferedImage.TYPE_INT_ARGB)
        val g: Graphics2D = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        try {
            svgDoc.render(null, g, ViewBox(0f, 0f, size.width, size.height))
        } catch (t: Throwable) {
            Logger.error(t, "Failed to render SVG, using magenta image instead")
            g.color = Color.MAGENTA
            g.fillRect(0, 0, size.width.toInt(), size.height.toInt())
        }

        // Disposed on both paths, after rendering or after the fallback fill.
        g.dispose()

        drawImage(image.toComposeImageBitmap())
    }

    /**
     * Layout uses the document's own dimensions when no explicit size is given.
     */
    override val intrinsicSize: Size
        get() = svgDoc.size().let { Size(it.width, it.height) }
}
