/*
 * Converts desktop keys and modifier flags into Win32 codes. Enter, Delete and Insert get explicit
 * virtual-key codes, and every other key falls back to toNativePlatformCode.
 */
package com.jetbrains.toolbox.win32

import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.desktop.input.KeyboardModifiers

fun InputKey.toWin32VirtualKeyCode(): Int {
    return when (this) {
        InputKey.Enter -> 0x0D // VK_RETURN
        InputKey.Delete -> 0x2E // VK_DELETE
        InputKey.Insert -> 0x2D // VK_INSERT
        else -> toNativePlatformCode()
    }
}

fun KeyboardModifiers.toWin32Modifiers(): Int {
    // Each pressed modifier ORs in its own bit, so Ctrl plus Shift gives 0x0002 or 0x0004, which
    // is 0x0006.
    var winMods = 0
    if (isCtrlPressed) winMods = winMods or 0x0002
    if (isAltPressed) winMods = winMods or 0x0001
    if (isShiftPressed) winMods = winMods or 0x0004
    if (isMetaPressed) winMods = winMods or 0x0008
    return winMods
}
