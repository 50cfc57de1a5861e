/*
 * Copies an AWT image into a new ARGB BufferedImage held untyped by ImageBitmap.
 */
package com.jetbrains.toolbox.desktop.image

import java.awt.Image
import java.awt.image.BufferedImage

class ImageBitmap(val value: Any)

fun Image.toImageBitmap(): ImageBitmap {
    /**
     * A still-loading image reports -1 here, which BufferedImage rejects with
     * IllegalArgumentException.
     */
    val width = getWidth(null)
    val height = getHeight(null)
    
    val bufferedImage = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val g2d = bufferedImage.createGraphics()
    g2d.drawImage(this, 0, 0, null)
    g2d.dispose()
    
    return ImageBitmap(bufferedImage)
}
