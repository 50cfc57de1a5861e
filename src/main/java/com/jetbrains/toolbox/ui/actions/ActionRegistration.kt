/*
 * On construction, launches one change block on the given scope that registers each action as an
 * ActionEntity, so registration completes asynchronously.
 */
package com.jetbrains.toolbox.ui.actions

import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity

import fleet.kernel.change

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ActionRegistration(scope: CoroutineScope, actions: List<Action>) {
    init {
        scope.launch {
            change {
                actions.forEach { ActionEntity.register(it) }
            }
        }
    }
}
