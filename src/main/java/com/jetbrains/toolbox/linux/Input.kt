/*
 * Translates the desktop input abstraction into the numbers X11 expects: each InputKey becomes a
 * KeySym, and a KeyboardModifiers set becomes a modifier state mask. Both functions are pure
 * lookups with no shared state, so they can be called in any order. A caller can pair the KeySym
 * of a key with the mask of the modifiers held with it.
 */
package com.jetbrains.toolbox.linux

import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.desktop.input.KeyboardModifiers
import org.tinylog.kotlin.Logger

/**
 * Converts InputKey to X11 KeySym (XK_* constants)
 */
fun InputKey.toX11KeySym(): Int {
    // The when lists keys one by one and any other InputKey falls to the else branch, so a key
    // added to InputKey without a case here yields 0 at runtime rather than a compile error.
    return when (this) {
        // Letters
        InputKey.A -> 0x0041
        InputKey.B -> 0x0042
        InputKey.C -> 0x0043
        InputKey.D -> 0x0044
        InputKey.E -> 0x0045
        InputKey.F -> 0x0046
        InputKey.G -> 0x0047
        InputKey.H -> 0x0048
        InputKey.I -> 0x0049
        InputKey.J -> 0x004A
        InputKey.K -> 0x004B
        InputKey.L -> 0x004C
        InputKey.M -> 0x004D
        InputKey.N -> 0x004E
        InputKey.O -> 0x004F
        InputKey.P -> 0x0050
        InputKey.Q -> 0x0051
        InputKey.R -> 0x0052
        InputKey.S -> 0x0053
        InputKey.T -> 0x0054
        InputKey.U -> 0x0055
        InputKey.V -> 0x0056
        InputKey.W -> 0x0057
        InputKey.X -> 0x0058
        InputKey.Y -> 0x0059
        InputKey.Z -> 0x005A

        // Numbers
        InputKey.Zero -> 0x0030
        InputKey.One -> 0x0031
        InputKey.Two -> 0x0032
        InputKey.Three -> 0x0033
        InputKey.Four -> 0x0034
        InputKey.Five -> 0x0035
        InputKey.Six -> 0x0036
        InputKey.Seven -> 0x0037
        InputKey.Eight -> 0x0038
        InputKey.Nine -> 0x0039

        // Function keys
        InputKey.F1 -> 0xffbe
        InputKey.F2 -> 0xffbf
        InputKey.F3 -> 0xffc0
        InputKey.F4 -> 0xffc1
        InputKey.F5 -> 0xffc2
        InputKey.F6 -> 0xffc3
        InputKey.F7 -> 0xffc4
        InputKey.F8 -> 0xffc5
        InputKey.F9 -> 0xffc6
        InputKey.F10 -> 0xffc7
        InputKey.F11 -> 0xffc8
        InputKey.F12 -> 0xffc9
        InputKey.F13 -> 0xffca
        InputKey.F14 -> 0xffcb
        InputKey.F15 -> 0xffcc
        InputKey.F16 -> 0xffcd
        InputKey.F17 -> 0xffce
        InputKey.F18 -> 0xffcf
        InputKey.F19 -> 0xffd0
        InputKey.F20 -> 0xffd1

        // Special keys
        InputKey.Space -> 0x0020
        InputKey.Escape -> 0xff1b
        InputKey.Enter -> 0xff0d
        InputKey.Tab -> 0xff09
        InputKey.Backspace -> 0xff08
        InputKey.Delete -> 0xffff

        // Arrow keys
        InputKey.Left -> 0xff51
        InputKey.Up -> 0xff52
        InputKey.Right -> 0xff53
        InputKey.Down -> 0xff54

        // Navigation keys
        InputKey.Home -> 0xff50
        InputKey.End -> 0xff57
        InputKey.PageUp -> 0xff55
        InputKey.PageDown -> 0xff56
        InputKey.Insert -> 0xff63

        // Symbols
        InputKey.Comma -> 0x002C
        InputKey.Period -> 0x002E
        InputKey.Equals -> 0x003D
        InputKey.Minus -> 0x002D
        InputKey.Plus -> 0x002B
        InputKey.Slash -> 0x002F
        InputKey.Backslash -> 0x005C
        InputKey.Semicolon -> 0x003B
        InputKey.Quote -> 0x0027
        InputKey.Backtick -> 0x0060
        InputKey.OpenBracket -> 0x005B
        InputKey.CloseBracket -> 0x005D
        InputKey.At -> 0x0040
        InputKey.Underscore -> 0x005F
        InputKey.Dollar -> 0x0024
        InputKey.Star -> 0x002A
        InputKey.ExclamationMark -> 0x0021
        InputKey.Ampersand -> 0x0026
        InputKey.LeftParenthesis -> 0x0028
        InputKey.RightParenthesis -> 0x0029
        InputKey.Less -> 0x003C
        InputKey.Greater -> 0x003E
        InputKey.Colon -> 0x003A
        InputKey.Quotedbl -> 0x0022
        InputKey.NumberSign -> 0x0023
        InputKey.Caret -> 0x005E
        InputKey.OpenBrace -> 0x007B
        InputKey.CloseBrace -> 0x007D

        else -> {
            // Unmapped keys are logged and mapped to 0, the X11 NoSymbol value, so a caller
            // receives 0 rather than an exception.
            Logger.error("Unknown X11 KeySym for InputKey: " + InputKey.getKeyText(this))
            0
        }
    }
}

/**
 * Converts KeyboardModifiers to X11 modifier state
 */
fun KeyboardModifiers.toX11Modifiers(): Int {
    // Each pressed modifier ORs in its own bit, so combinations add up independently, e.g.
    // Ctrl+Shift gives 0x04 | 0x01 = 0x05, and no modifiers give 0.
    var x11Mods = 0
    if (isCtrlPressed) x11Mods = x11Mods or 0x04  // ControlMask
    if (isAltPressed) x11Mods = x11Mods or 0x08   // Mod1Mask
    if (isShiftPressed) x11Mods = x11Mods or 0x01 // ShiftMask
    if (isMetaPressed) x11Mods = x11Mods or 0x40  // Mod4Mask
    return x11Mods
}
