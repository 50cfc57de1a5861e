package com.jetbrains.toolbox.desktop.hotkeys

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.desktop.input.KeyboardModifiers

/**
 * One key pressed with a set of modifiers. Two hotkeys are equal when key and modifiers are;
 * [aliases] are other hotkeys that trigger the same action.
 */
class Hotkey(
    val key: InputKey,
    val modifiers: KeyboardModifiers = KeyboardModifiers.Empty,
    val aliases: List<Hotkey> = emptyList(),
) {
    /**
     * Any number of modifier keys and exactly one other key, in any order.
     */
    constructor(keys: List<InputKey>, aliases: List<Hotkey> = emptyList()) : this(
        keys.singleOrNull { !it.isModifier } ?: throw IllegalArgumentException("A hotkey needs one non-modifier key: $keys"),
        KeyboardModifiers.create(
            ctrl = InputKey.Ctrl in keys,
            meta = InputKey.Meta in keys,
            alt = InputKey.Alt in keys,
            isAltGraphPressed = InputKey.AltGraph in keys,
            shift = InputKey.Shift in keys,
        ),
        aliases,
    )

    constructor(modifier: InputKey, key: InputKey) : this(listOf(modifier, key))

    constructor(modifier: InputKey, secondModifier: InputKey, key: InputKey) : this(listOf(modifier, secondModifier, key))

    override fun equals(other: Any?): Boolean = other is Hotkey && key == other.key && modifiers == other.modifiers

    override fun hashCode(): Int = 31 * key.hashCode() + modifiers.hashCode()

    override fun toString(): String = format(this)

    companion object {
        /**
         * [modifier] and [key], also triggered by [aliases].
         */
        operator fun invoke(modifier: InputKey, key: InputKey, aliases: List<Hotkey>): Hotkey = Hotkey(listOf(modifier, key), aliases)
    }
}

/**
 * What stands between the parts of a presented hotkey.
 */
enum class HotkeySeparator(val text: String) {
    None(""),
    Plus("+"),
    Space(" "),
}

/**
 * Cmd on macOS, Ctrl elsewhere: the key that shortcuts use on each platform.
 */
val InputKey.Companion.ctrlOrMeta: InputKey
    get() = if (Os.isMac()) InputKey.Meta else InputKey.Ctrl

/**
 * The key that deletes the selected item: Backspace on macOS, Delete elsewhere.
 */
val InputKey.Companion.backspaceOrDelete: InputKey
    get() = if (Os.isMac()) InputKey.Backspace else InputKey.Delete
