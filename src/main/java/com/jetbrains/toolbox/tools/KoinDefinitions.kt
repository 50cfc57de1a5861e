package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Registers a path provider under its class name, so that several can stand side by side.
 */
inline fun <reified T : LocalToolPathProvider> Module.localToolPathProvider(noinline create: Scope.() -> T) {
  single<LocalToolPathProvider>(named<T>()) { create() }
}
