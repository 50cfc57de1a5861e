package com.jetbrains.toolbox.linux

import java.awt.Window
import java.io.File
import javax.swing.JFileChooser

/** Asks the user for a directory; the empty string when the dialog is cancelled. */
fun linuxChooseDirectory(parentWindow: Window, initialSelection: String): String {
    val chooser = JFileChooser(initialSelection.takeIf { it.isNotEmpty() }?.let(::File))
    chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
    return if (chooser.showOpenDialog(parentWindow) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.absolutePath else ""
}
