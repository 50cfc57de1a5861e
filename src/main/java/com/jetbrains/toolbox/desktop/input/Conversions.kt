/*
 * Maps InputKey and KeyboardModifiers to the key code and modifier bits of the running OS by
 * checking Os in the order macOS, Windows, Linux and delegating to the matching platform
 * converter. On any other OS it logs a warning and falls back: keys go to toNativePlatformCode,
 * and modifiers go to the bit mask built by toAwtModifiers. Nothing is cached, so the OS is
 * checked again on each call.
 */
package com.jetbrains.toolbox.desktop.input

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.linux.toX11KeySym
import com.jetbrains.toolbox.linux.toX11Modifiers
import com.jetbrains.toolbox.macos.toMacModifiers
import com.jetbrains.toolbox.macos.toMacVirtualKeyCode
import com.jetbrains.toolbox.win32.toWin32Modifiers
import com.jetbrains.toolbox.win32.toWin32VirtualKeyCode
import org.tinylog.kotlin.Logger

/**
 * Convert an input key to the platform native virtual key code and keyboard modifiers to native platform modifiers.
 *
 * We delegate these calls to the appropriate platform specific instance.
 */
fun InputKey.toNativeVirtualKeyCode(): Int {
    return if (Os.isMac()) {
        this@toNativeVirtualKeyCode.toMacVirtualKeyCode()
    } else if (Os.isWindows()) {
        this@toNativeVirtualKeyCode.toWin32VirtualKeyCode()
    } else if (Os.isLinux()) {
        this@toNativeVirtualKeyCode.toX11KeySym()
    } else {
        Logger.warn("Unknown platform for key conversion, falling back to AWT code")
        this.toNativePlatformCode()
    }
}

fun KeyboardModifiers.toNativeModifiers(): Int {
    return if (Os.isMac()) {
        this@toNativeModifiers.toMacModifiers()
    } else if (Os.isWindows()) {
        this@toNativeModifiers.toWin32Modifiers()
    } else if (Os.isLinux()) {
        this@toNativeModifiers.toX11Modifiers()
    } else {
        Logger.warn("Unknown platform for modifier conversion, falling back to AWT modifiers")
        toAwtModifiers()
    }
}

/**
 * Each pressed modifier sets its own bit (shift 1, ctrl 2, alt 4, meta 8), so Shift+Alt yields 1
 * or 4 = 5, and nothing pressed yields 0.
 */
fun KeyboardModifiers.toAwtModifiers(): Int {
    var awtModifiers = 0
    if(isShiftPressed) {
        awtModifiers = awtModifiers or 1
    }

    if(isCtrlPressed) {
        awtModifiers = awtModifiers or 2
    }

    if(isAltPressed) {
        awtModifiers = awtModifiers or 4
    }

    if(isMetaPressed) {
        awtModifiers = awtModifiers or 8
    }
    return awtModifiers
}
