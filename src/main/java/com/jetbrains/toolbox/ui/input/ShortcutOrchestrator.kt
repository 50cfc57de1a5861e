package com.jetbrains.toolbox.ui.input

import com.jetbrains.app.desktop.compose.input.KeyboardRuntime
import com.jetbrains.toolbox.desktop.hotkeys.Shortcut
import com.jetbrains.toolbox.platform.actions.ActionPerform
import com.jetbrains.toolbox.platform.actions.ActionPerformer
import com.jetbrains.toolbox.platform.actions.context.ActionContext
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.ui.actions.DirectShortcutResolver
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Keeps the keyboard runtime's shortcuts in step with the registered actions: each direct hotkey
 * of an action runs it when the action is enabled in the current context.
 */
internal class ShortcutOrchestrator(
    private val runtime: KeyboardRuntime,
    private val resolver: DirectShortcutResolver,
) {
    /**
     * Runs until cancelled; [actionContext] and [actionScope] are read when a hotkey is pressed.
     */
    suspend fun subscribe(rhizome: CoroutineContext, actionContext: () -> ActionContext, actionScope: () -> CoroutineScope) {
        withContext(rhizome) {
            query { ActionEntity.all().map { it.action } }.collect { actions ->
                runtime.setShortcuts(actions.flatMap { action ->
                    resolver.allDirectHotkeys(action.id, action.shortcuts).map { hotkey ->
                        Shortcut(hotkey, isOnPreviewEvent = false) {
                            val context = actionContext()
                            val perform = action.present(context)
                            // Only an enabled action consumes the key; otherwise it goes on.
                            if (perform is ActionPerform.Enabled) {
                                ActionPerformer.Default.perform(perform, actionScope(), context)
                                true
                            } else {
                                false
                            }
                        }
                    }
                })
            }
        }
    }
}
