package com.jetbrains.toolbox.platform.actions

import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/** Registers the action [action] as made by [create]; every registered action is found with getAll<Action>(). */
fun Module.action(action: ActionId, create: Scope.() -> Action) {
    single<Action>(named("action:${action.value}")) { create() }
}
