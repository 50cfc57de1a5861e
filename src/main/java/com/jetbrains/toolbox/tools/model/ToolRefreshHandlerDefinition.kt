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

/** Registers a configurator under its class name, found through getAll<ToolConfigurator>(). */
inline fun <reified T : ToolConfigurator> Module.toolConfigurator(noinline create: Scope.() -> T) {
  single<ToolConfigurator>(named<T>()) { create() }
}

/** Registers an uninstall handler under its class name, found through getAll<ToolUninstallHandler>(). */
inline fun <reified T : ToolUninstallHandler> Module.toolUninstallHandler(noinline create: Scope.() -> T) {
  single<ToolUninstallHandler>(named<T>()) { create() }
}

/** Registers a feature's extension serializers under its class name, found through getAll<ExtensionRegistrar>(). */
inline fun <reified T : ExtensionRegistrar> Module.extensionRegistrar(noinline create: Scope.() -> T) {
  single<ExtensionRegistrar>(named<T>()) { create() }
}
