package com.jetbrains.toolbox.interop.icon

import java.awt.image.BufferedImage
import java.io.File
import javax.swing.filechooser.FileSystemView

/** The icon the shell shows for a file (an executable's own icon), drawn at the requested size. */
object CompositeIconExtractor {
    /** Null when the shell has no icon of that size for [file]. */
    fun extractIcon(file: File, size: Int): BufferedImage? {
        val icon = FileSystemView.getFileSystemView().getSystemIcon(file, size, size) ?: return null
        if (icon.iconWidth < size || icon.iconHeight < size) return null
        val image = BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        try {
            icon.paintIcon(null, graphics, 0, 0)
        } finally {
            graphics.dispose()
        }
        return image
    }
}
