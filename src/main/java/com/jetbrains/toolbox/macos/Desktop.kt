package com.jetbrains.toolbox.macos

import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.desktop.input.KeyboardModifiers
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Window
import java.io.File
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** Shows the Dock icon while a window is open, hides it while only the menu bar icon stays. */
fun macosDockIconVisible(visible: Boolean) {
    try {
        MacosInteropLibrary.getInstance().setDockIconVisible(visible)
    } catch (t: Throwable) {
        org.tinylog.kotlin.Logger.warn(t, "Could not change the Dock icon")
    }
}

/** Brings the program to the foreground. */
fun macosActivateApp() {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_REQUEST_FOREGROUND)) {
        Desktop.getDesktop().requestForeground(true)
    }
}

/** The system's directory chooser; the empty string when cancelled. */
fun macChooseDirectory(parentWindow: Window, initialSelection: String): String {
    System.setProperty("apple.awt.fileDialogForDirectories", "true")
    try {
        val dialog = FileDialog(parentWindow as? Frame, null, FileDialog.LOAD)
        if (initialSelection.isNotEmpty()) dialog.directory = initialSelection
        dialog.isVisible = true
        val file = dialog.file ?: return ""
        return File(dialog.directory, file).absolutePath
    } finally {
        System.setProperty("apple.awt.fileDialogForDirectories", "false")
    }
}

/** A notification in the Notification Center, through AppleScript. */
fun macosShowNotification(title: String, message: String) {
    fun quote(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    ProcessBuilder("osascript", "-e", "display notification ${quote(message)} with title ${quote(title)}").start()
}

/** Whether the system appearance is dark now. */
fun getMacosThemeIsDark(): Boolean = try {
    val process = ProcessBuilder("defaults", "read", "-g", "AppleInterfaceStyle").redirectErrorStream(true).start()
    process.inputStream.bufferedReader().readText().trim().equals("Dark", ignoreCase = true)
} catch (_: Exception) {
    false
}

/** The system appearance, checked every few seconds; emits on change. */
fun getMacosThemeFlow(): Flow<Boolean> = flow {
    while (true) {
        emit(getMacosThemeIsDark())
        delay(3.seconds)
    }
}.distinctUntilChanged().flowOn(Dispatchers.IO)

/** macOS virtual key codes (kVK_*) for the keys the generic code doesn't cover. */
fun InputKey.toMacVirtualKeyCode(): Int = when (this) {
    InputKey.Enter -> 0x24 // kVK_Return
    InputKey.Delete -> 0x75 // kVK_ForwardDelete
    InputKey.Insert -> 0x72 // kVK_Help, where Mac keyboards have Insert
    else -> toNativePlatformCode()
}

/** NSEvent modifier flags. */
fun KeyboardModifiers.toMacModifiers(): Int {
    var flags = 0
    if (isShiftPressed) flags = flags or (1 shl 17)
    if (isCtrlPressed) flags = flags or (1 shl 18)
    if (isAltPressed) flags = flags or (1 shl 19)
    if (isMetaPressed) flags = flags or (1 shl 20)
    return flags
}
