package com.jetbrains.toolbox.desktop.clipboard

import com.jetbrains.toolbox.desktop.image.toImageBitmap
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import java.net.URI
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

/**
 * A kind of data the clipboard can hold, by the AWT flavor it is read as.
 */
class AttachmentType internal constructor(internal val flavor: DataFlavor, internal val convert: (Any) -> Any?)

/**
 * The kinds of clipboard data an attachment can be made from.
 */
object AttachmentTypes {
    object Image {
        /** An image, as a desktop image bitmap. */
        val IMAGE = AttachmentType(DataFlavor.imageFlavor) { (it as? java.awt.Image)?.toImageBitmap() }
    }

    object Application {
        /** Copied files, as a list of okio paths. */
        val FILES = AttachmentType(DataFlavor.javaFileListFlavor) { list ->
            (list as? List<*>)?.filterIsInstance<File>()?.map { it.toOkioPath() }
        }
    }

    object Text {
        /** Text that is an absolute URI, such as a copied link. */
        val URI = AttachmentType(DataFlavor.stringFlavor) { text ->
            (text as? String)?.trim()?.takeIf { runCatching { URI(it).isAbsolute }.getOrDefault(false) }
        }
    }
}

/**
 * What the clipboard held when it was read.
 */
class ClipboardContent internal constructor(private val transferable: Transferable) {
    /**
     * The content as [type], or null when the clipboard holds no data of that kind.
     */
    fun getData(type: AttachmentType): Any? {
        if (!transferable.isDataFlavorSupported(type.flavor)) return null
        return try {
            transferable.getTransferData(type.flavor)?.let(type.convert)
        } catch (e: Exception) {
            Logger.warn(e) { "Cannot read the clipboard as ${type.flavor.humanPresentableName}" }
            null
        }
    }
}

/**
 * The system clipboard.
 */
object ClipboardImpl {
    /**
     * The clipboard's content now, or null when there is no display or the clipboard is busy.
     */
    fun getContent(): ClipboardContent? {
        if (GraphicsEnvironment.isHeadless()) return null
        return try {
            Toolkit.getDefaultToolkit().systemClipboard.getContents(null)?.let(::ClipboardContent)
        } catch (e: IllegalStateException) {
            null
        }
    }
}
