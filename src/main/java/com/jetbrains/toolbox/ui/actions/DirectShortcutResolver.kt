package com.jetbrains.toolbox.ui.actions

import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.ActionId
import com.jetbrains.toolbox.platform.actions.CommonTrigger
import org.koin.core.module.Module
import org.koin.core.qualifier.named

/**
 * Hotkeys that run an action directly, gathered from every registered binding provider: those
 * bound to the action's id, then those bound to its common triggers.
 */
class DirectShortcutResolver(private val providers: List<DirectShortcutBindingsProvider>) {
    /**
     * None when the action turns direct shortcuts off; the common triggers are those whose menu
     * shortcut the action uses.
     */
    fun allDirectHotkeys(actionId: ActionId, shortcuts: Action.Shortcuts = Action.Shortcuts(null, true)): List<Hotkey> {
        if (!shortcuts.directShortcutsEnabled) return emptyList()
        val triggers = CommonTrigger.entries.filter { it.menuShortcut != null && it.menuShortcut == shortcuts.menuShortcut }
        return providers.flatMap { it.directHotkeys(actionId) } + triggers.flatMap { trigger -> providers.flatMap { it.directHotkeys(trigger) } }
    }
}

/**
 * Binds [hotkey] to the action [actionId] in this module.
 */
fun Module.actionShortcut(actionId: ActionId, hotkey: Hotkey) {
    val boundId = actionId
    single<DirectShortcutBindingsProvider>(named("actionShortcut:$actionId:$hotkey")) {
        object : DirectShortcutBindingsProvider {
            override fun directHotkeys(actionId: ActionId): List<Hotkey> = if (actionId == boundId) listOf(hotkey) else emptyList()
        }
    }
}

/**
 * No default value: reading this without a provider throws.
 */
internal val LocalDirectShortcutResolver = staticCompositionLocalOf<DirectShortcutResolver> {
    error("LocalDirectShortcutResolver not provided")
}

// The names callers import for these locals
@get:JvmName("localDirectShortcutResolverAlias")
internal val localDirectShortcutResolver get() = LocalDirectShortcutResolver
