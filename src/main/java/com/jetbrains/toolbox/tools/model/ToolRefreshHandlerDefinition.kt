package com.jetbrains.toolbox.tools.model

import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Registers a refresh handler under its class name, so that several can stand side by side.
 */
inline fun <reified T : ToolRefreshHandler> Module.toolRefreshHandler(noinline create: Scope.() -> T) {
  single<ToolRefreshHandler>(named<T>()) { create() }
}
