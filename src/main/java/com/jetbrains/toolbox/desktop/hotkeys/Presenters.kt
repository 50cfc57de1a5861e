package com.jetbrains.toolbox.desktop.hotkeys

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.desktop.input.KeyboardModifiers
import com.jetbrains.toolbox.i18n.UILanguage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Renders a hotkey for display; a null hotkey gives an empty string, and the platform defaults
 * apply unless overridden.
 */
fun Hotkey.Companion.format(
    /**
     * The hotkey to convert to a string for presentation.
     */
    hotkey: Hotkey?,
    /**
     * The separator to use between modifiers and the key.
     * Defaults to [HotkeySeparator.None] on macOS and [HotkeySeparator.Plus] on other platforms.
     */
    separator: HotkeySeparator =
        if (Os.isMac()) HotkeySeparator.None else HotkeySeparator.Plus,
    /**
     * Whether to use symbols for modifiers and special keys.
     * Defaults to true on macOS and false on other platforms.
     */
    useSymbols: Boolean = Os.isMac()
): String {
    if (hotkey == null) {
        return ""
    }
    // A bare Space gets a name or symbol here; with modifiers it goes through the general path
    // below.
    if (hotkey.modifiers.isEmpty) {
        if (hotkey.key == InputKey.Space) {
            return if (useSymbols) "␣" else "Space"
        }
    }
    // Modifier texts come first in keysText order, then the key's own text.
    val retainedModifiers = hotkey.modifiers.keysText + InputKey.getKeyText(hotkey.key)
    val formatted = if (useSymbols) {
        // Names with no symbol pass through unchanged. For example, Meta, Shift, K become ⌘, ⇧, K
        // before joining.
        retainedModifiers.map {
            when (it) {
                "Meta", "Cmd" -> "⌘"
                "Shift" -> "⇧"
                "Ctrl", "Control" -> "⌃"
                "Alt", "Option" -> "⌥"
                "Space" -> "␣"
                "Enter", "Return" -> "⏎"
                "Backspace" -> "⌫"
                "Up" -> "↑"
                "Down" -> "↓"
                "Left" -> "←"
                "Right" -> "→"
                "Esc", "Escape" -> "⎋"
                "Tab" -> "⇥"
                "Delete" -> "⌦"
                "CapsLock" -> "⇪"
                "Win" -> "⊞"
                else -> it
            }
        }
    } else {
        retainedModifiers
    }
    return formatted.joinToString(separator.text)
}

/**
 * Uses the platform defaults for separator and symbols.
 */
fun Hotkey.format(): String {
    return Hotkey.format(this)
}


/**
 * Returns null for blank input, for any unparseable part, and for any exception thrown while
 * parsing or building the Hotkey.
 */
fun Hotkey.Companion.fromString(hotkeyString: String): Hotkey? {
    if (hotkeyString.isBlank()) return null
    return try {
        val keys = parseHotkeyString(hotkeyString)
        if (keys.isEmpty()) return null
        Hotkey(keys)
    } catch (_: Exception) {
        null
    }
}

/**
 * Parses a hotkey string into a list of InputKey.
 * Supports formats like:
 * - "Ctrl+X" or "Control+X" for Windows/Linux
 * - "⌘X" or "Cmd+X" for macOS (human-readable macOS notation)
 * - "Alt+F4", "Option+X"
 * - "Shift+Enter"
 * - Most other keys available in InputKey
 *
 * The parser normalizes symbols into internal representation.
 * For example, using a modifier symbol (e.g., ⌘, ⇧, ⌃, ⌥) in any separator mode will be
 * treated the same as its English word (e.g., "Meta", "Shift", "Ctrl", "Alt").
 *
 * The format is case-insensitive for all words and symbols; whitespace around "+"-separated parts is ignored.
 */
private fun parseHotkeyString(hotkey: String): List<InputKey> {
    val keys = mutableListOf<InputKey>()
    // special case for lone +
    if (hotkey.trim() == "+") {
        val key = parseKey("+")
        if (key != null) {
            keys += key
        } else {
            return emptyList()
        }
        return keys
    }
    // Symbol notation without "+" is parsed only on macOS; elsewhere, and whenever "+" appears,
    // the split path is used.
    if (Os.isMac()) {
        var hotkey = hotkey
        if (!hotkey.contains("+")) {
            // if we are on MacOS and the hotkey does not contain "+", we will try to parse it as a MacOS hotkey string with symbols
            if (hotkey.contains("⌘")) {
                // Modifiers are appended as meta, ctrl, alt, shift whatever their order in the
                // text. replace removes every copy, so a repeated symbol adds one key.
                keys += InputKey.Meta
                hotkey = hotkey.replace("⌘", "")
            }
            if (hotkey.contains("⌃")) {
                keys += InputKey.Ctrl
                hotkey = hotkey.replace("⌃", "")
            }
            if (hotkey.contains("⌥")) {
                keys += InputKey.Alt
                hotkey = hotkey.replace("⌥", "")
            }
            if (hotkey.contains("⇧")) {
                keys += InputKey.Shift
                hotkey = hotkey.replace("⇧", "")
            }
            // What remains must name exactly one key, such as "K" in "⌘⇧K". If nothing remains,
            // the result holds only modifiers.
            if (hotkey.isNotEmpty()) {
                val key = parseKey(hotkey)
                if (key != null) {
                    keys += key
                } else {
                    return emptyList()
                }
            }
            return keys
        }
    }
    // A "+" key cannot follow a modifier here. "Ctrl++" splits into "Ctrl", "", "", and the empty
    // parts reject the whole string.
    val parts = hotkey.split("+").map { it.trim() }
    for (part in parts) {
        val key = parseKey(part)
        if (key != null) {
            keys += key
        } else {
            // One unknown part rejects the entire hotkey rather than dropping that part.
            return emptyList()
        }
    }
    return keys
}

private fun parseKey(key: String): InputKey? {
    // Lowercasing makes word names case-insensitive. Symbols are unaffected.
    return when (val k = key.lowercase()) {
        "up", "↑" -> InputKey.Up
        "⌃", "ctrl", "control" -> InputKey.Ctrl
        "⇧", "shift" -> InputKey.Shift
        "⌘", "cmd", "meta", "win" -> InputKey.Meta
        "⌥", "alt", "option" -> InputKey.Alt
        "altgr" -> InputKey.AltGraph
        "altgraph" -> InputKey.AltGraph
        "⇥", "tab" -> InputKey.Tab
        "enter","return" -> InputKey.Enter
        "backspace","⌫" -> InputKey.Backspace
        "space"-> InputKey.Space
        "escape", "esc", "⎋" -> InputKey.Escape
        "delete","del" -> InputKey.Delete
        "insert" -> InputKey.Insert
        "pageup", "page_up" -> InputKey.PageUp
        "pagedown", "page_down" -> InputKey.PageDown
        "home" -> InputKey.Home
        "end" -> InputKey.End
        "left", "←" -> InputKey.Left
        "right", "→" -> InputKey.Right
        "down", "↓" -> InputKey.Down
        "f1" -> InputKey.F1
        "f2" -> InputKey.F2
        "f3" -> InputKey.F3
        "f4" -> InputKey.F4
        "f5" -> InputKey.F5
        "f6" -> InputKey.F6
        "f7" -> InputKey.F7
        "f8" -> InputKey.F8
        "f9" -> InputKey.F9
        "f10" -> InputKey.F10
        "f11" -> InputKey.F11
        "f12" -> InputKey.F12
        "f13" -> InputKey.F13
        "f14" -> InputKey.F14
        "f15" -> InputKey.F15
        "f16" -> InputKey.F16
        "f17" -> InputKey.F17
        "f18" -> InputKey.F18
        "f19" -> InputKey.F19
        "f20" -> InputKey.F20
        "f21" -> InputKey.F21
        "f22" -> InputKey.F22
        "f23" -> InputKey.F23
        "f24" -> InputKey.F24
        "0" -> InputKey.Zero
        "1" -> InputKey.One
        "2" -> InputKey.Two
        "3" -> InputKey.Three
        "4" -> InputKey.Four
        "5" -> InputKey.Five
        "6" -> InputKey.Six
        "7" -> InputKey.Seven
        "8" -> InputKey.Eight
        "9" -> InputKey.Nine
        "a" -> InputKey.A
        "b" -> InputKey.B
        "c" -> InputKey.C
        "d" -> InputKey.D
        "e" -> InputKey.E
        "f" -> InputKey.F
        "g" -> InputKey.G
        "h" -> InputKey.H
        "i" -> InputKey.I
        "j" -> InputKey.J
        "k" -> InputKey.K
        "l" -> InputKey.L
        "m" -> InputKey.M
        "n" -> InputKey.N
        "o" -> InputKey.O
        "p" -> InputKey.P
        "q" -> InputKey.Q
        "r" -> InputKey.R
        "s" -> InputKey.S
        "t" -> InputKey.T
        "u" -> InputKey.U
        "v" -> InputKey.V
        "w" -> InputKey.W
        "x" -> InputKey.X
        "y" -> InputKey.Y
        "z" -> InputKey.Z
        "+" -> InputKey.Plus
        ":" -> InputKey.Colon
        "," -> InputKey.Comma
        "-" -> InputKey.Minus
        "." -> InputKey.Period
        "/" -> InputKey.Slash
        ";" -> InputKey.Semicolon
        "<" -> InputKey.Less
        "=" -> InputKey.Equals
        ">" -> InputKey.Greater
        "@" -> InputKey.At
        "[" -> InputKey.OpenBracket
        "\\" -> InputKey.Backslash
        "]" -> InputKey.CloseBracket
        "^" -> InputKey.Caret
        "_" -> InputKey.Underscore
        "`" -> InputKey.Backtick
        "{" -> InputKey.OpenBrace
        "}" -> InputKey.CloseBrace
        "!" -> InputKey.ExclamationMark
        "\"" -> InputKey.Quotedbl
        "#" -> InputKey.NumberSign
        "$" -> InputKey.Dollar
        "&" -> InputKey.Ampersand
        "'" -> InputKey.Quote
        "(" -> InputKey.LeftParenthesis
        ")" -> InputKey.RightParenthesis
        "*" -> InputKey.Star
        "¡" -> InputKey.InvertedExclamationMark
        "€" -> InputKey.EuroSign
        else -> {
            // Offsets from a and zero assume contiguous native codes; for example, 'C' maps to a's
            // code plus 2. uppercase() may lengthen the string, and only its first character is
            // used.
            if (k.length == 1) {
                val c = k.uppercase()[0]
                when (c) {
                    in 'A'..'Z' -> {
                        InputKey.fromNativeCode(c.code - 'A'.code + InputKey.A.code)
                    }
                    in '0'..'9' -> {
                        InputKey.fromNativeCode(c.code - '0'.code + InputKey.Zero.code)
                    }
                    else -> {
                        null
                    }
                }
            } else {
                null
            }
        }
    }
}

/**
 * Key names come from AWT ([InputKey.getKeyText]), which reads them in the default locale when it loads;
 * this keeps that locale at the program's language. macOS shows symbols instead of names, so there it does nothing.
 */
fun localizeHotKeyNames(language: Flow<UILanguage>, coroutineScope: CoroutineScope, os: Os) {
    if (os == Os.Mac) return
    coroutineScope.launch {
        language.collect { Locale.setDefault(it.locale) }
    }
}
