/*
 * Checks that Hotkey.format with the plus separator and no symbols produces text that
 * Hotkey.fromString reads back as an equal Hotkey, in any letter case.
 */
package com.jetbrains.toolbox.desktop.hotkeys

import com.jetbrains.toolbox.desktop.input.InputKey
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class HotkeyTest {
    @Test
    fun `a hotkey stored as text with the plus separator reads back as the same hotkey`() {
        val hotkey = Hotkey(InputKey.Ctrl, InputKey.Shift, InputKey.K)
        val stored = Hotkey.format(hotkey, HotkeySeparator.Plus, useSymbols = false)
        assertEquals(hotkey, Hotkey.fromString(stored))
        assertEquals(hotkey, Hotkey.fromString(stored.lowercase()))
        // Modifiers without a main key are not a hotkey, so parsing yields null.
        assertNull(Hotkey.fromString("Ctrl+Shift"))
        // A key list with two plain keys is rejected when the Hotkey is built.
        assertFailsWith<IllegalArgumentException> { Hotkey(listOf(InputKey.Ctrl, InputKey.A, InputKey.B)) }
    }
}
