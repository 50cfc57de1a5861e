/*
 * Supplies hotkeys for an action id or a common trigger; both default to none, so implementations
 * override only what they bind.
 */
package com.jetbrains.toolbox.ui.actions

import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.platform.actions.ActionId
import com.jetbrains.toolbox.platform.actions.CommonTrigger

interface DirectShortcutBindingsProvider {
    fun directHotkeys(actionId: ActionId): List<Hotkey> = emptyList()

    fun directHotkeys(trigger: CommonTrigger): List<Hotkey> = emptyList()
}
