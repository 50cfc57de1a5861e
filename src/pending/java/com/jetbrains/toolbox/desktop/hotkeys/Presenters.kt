package com.jetbrains.toolbox.desktop.hotkeys

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.desktop.input.KeyboardModifiers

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
    if (hotkey.modifiers.isEmpty()) {
        if (hotkey.key == InputKey.space) {
            return if (useSymbols) "␣" else "Space"
        }
    }
    // Modifier texts come first in keysText order, then the key's own text.
    val retainedModifiers = hotkey.modifiers.keysText + InputKey.keyText(hotkey.key)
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
                keys += InputKey.meta
                hotkey = hotkey.replace("⌘", "")
            }
            if (hotkey.contains("⌃")) {
                keys += InputKey.ctrl
                hotkey = hotkey.replace("⌃", "")
            }
            if (hotkey.contains("⌥")) {
                keys += InputKey.alt
                hotkey = hotkey.replace("⌥", "")
            }
            if (hotkey.contains("⇧")) {
                keys += InputKey.shift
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
        "up", "↑" -> InputKey.up
        "⌃", "ctrl", "control" -> InputKey.ctrl
        "⇧", "shift" -> InputKey.shift
        "⌘", "cmd", "meta", "win" -> InputKey.meta
        "⌥", "alt", "option" -> InputKey.alt
        "altgr" -> InputKey.altGraph
        "altgraph" -> InputKey.altGraph
        "⇥", "tab" -> InputKey.tab
        "enter","return" -> InputKey.enter
        "backspace","⌫" -> InputKey.backspace
        "space"-> InputKey.space
        "escape", "esc", "⎋" -> InputKey.escape
        "delete","del" -> InputKey.delete
        "insert" -> InputKey.insert
        "pageup", "page_up" -> InputKey.pageUp
        "pagedown", "page_down" -> InputKey.pageDown
        "home" -> InputKey.home
        "end" -> InputKey.end
        "left", "←" -> InputKey.left
        "right", "→" -> InputKey.right
        "down", "↓" -> InputKey.down
        "f1" -> InputKey.f1
        "f2" -> InputKey.f2
        "f3" -> InputKey.f3
        "f4" -> InputKey.f4
        "f5" -> InputKey.f5
        "f6" -> InputKey.f6
        "f7" -> InputKey.f7
        "f8" -> InputKey.f8
        "f9" -> InputKey.f9
        "f10" -> InputKey.f10
        "f11" -> InputKey.f11
        "f12" -> InputKey.f12
        "f13" -> InputKey.f13
        "f14" -> InputKey.f14
        "f15" -> InputKey.f15
        "f16" -> InputKey.f16
        "f17" -> InputKey.f17
        "f18" -> InputKey.f18
        "f19" -> InputKey.f19
        "f20" -> InputKey.f20
        "f21" -> InputKey.f21
        "f22" -> InputKey.f22
        "f23" -> InputKey.f23
        "f24" -> InputKey.f24
        "0" -> InputKey.zero
        "1" -> InputKey.one
        "2" -> InputKey.two
        "3" -> InputKey.three
        "4" -> InputKey.four
        "5" -> InputKey.five
        "6" -> InputKey.six
        "7" -> InputKey.seven
        "8" -> InputKey.eight
        "9" -> InputKey.nine
        "a" -> InputKey.a
        "b" -> InputKey.b
        "c" -> InputKey.c
        "d" -> InputKey.d
        "e" -> InputKey.e
        "f" -> InputKey.f
        "g" -> InputKey.g
        "h" -> InputKey.h
        "i" -> InputKey.i
        "j" -> InputKey.j
        "k" -> InputKey.k
        "l" -> InputKey.l
        "m" -> InputKey.m
        "n" -> InputKey.n
        "o" -> InputKey.o
        "p" -> InputKey.p
        "q" -> InputKey.q
        "r" -> InputKey.r
        "s" -> InputKey.s
        "t" -> InputKey.t
        "u" -> InputKey.u
        "v" -> InputKey.v
        "w" -> InputKey.w
        "x" -> InputKey.x
        "y" -> InputKey.y
        "z" -> InputKey.z
        "+" -> InputKey.plus
        ":" -> InputKey.colon
        "," -> InputKey.comma
        "-" -> InputKey.minus
        "." -> InputKey.period
        "/" -> InputKey.slash
        ";" -> InputKey.semicolon
        "<" -> InputKey.less
        "=" -> InputKey.equals
        ">" -> InputKey.greater
        "@" -> InputKey.at
        "[" -> InputKey.openBracket
        "\\" -> InputKey.backslash
        "]" -> InputKey.closeBracket
        "^" -> InputKey.caret
        "_" -> InputKey.underscore
        "`" -> InputKey.backtick
        "{" -> InputKey.openBrace
        "}" -> InputKey.closeBrace
        "!" -> InputKey.exclamationMark
        "\"" -> InputKey.quotedbl
        "#" -> InputKey.numberSign
        "$" -> InputKey.dollar
        "&" -> InputKey.ampersand
        "'" -> InputKey.quote
        "(" -> InputKey.leftParenthesis
        ")" -> InputKey.rightParenthesis
        "*" -> InputKey.star
        "¡" -> InputKey.invertedExclamationMark
        "€" -> InputKey.euroSign
        else -> {
            // Offsets from a and zero assume contiguous native codes; for example, 'C' maps to a's
            // code plus 2. uppercase() may lengthen the string, and only its first character is
            // used.
            if (k.length == 1) {
                val c = k.uppercase()[0]
                when (c) {
                    in 'A'..'Z' -> {
                        InputKey.fromNativeCode(c.code - 'A'.code + InputKey.a.nativeCode)
                    }
                    in '0'..'9' -> {
                        InputKey.fromNativeCode(c.code - '0'.code + InputKey.zero.nativeCode)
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
