@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.impl.LocalToolStateAggregator
import com.jetbrains.toolbox.gateway.log.DummyRemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.project.DummyRemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.tools.LocalToolStateManager
import com.jetbrains.toolbox.tools.ToolStateManager
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.KoinDefinition
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.registry.ScopeRegistry
import org.koin.core.scope.Scope

// Registers the dummy gateway's singleton dependencies with Koin: the factory
// functions for each singleton and the module body that defines them.
private fun createPluginManager(_scope: Scope, parametersHolder: ParametersHolder): PluginManager =
  DummyPluginManager()

private fun createDevEnvironmentManager(_scope: Scope, parametersHolder: ParametersHolder): DevEnvironmentManager =
  DummyDevEnvironmentManager()

private fun createEnvironmentVisibilityManager(_scope: Scope, parametersHolder: ParametersHolder): EnvironmentVisibilityManager =
  DummyEnvironmentVisibilityManager()

private fun createRemoteDevLogArchiveCollector(_scope: Scope, parametersHolder: ParametersHolder): RemoteDevLogArchiveCollector =
  DummyRemoteDevLogArchiveCollector()

private fun createRemoteProjectStatusAggregator(_scope: Scope, parametersHolder: ParametersHolder): RemoteProjectStatusAggregator =
  DummyRemoteProjectStatusAggregator()

/**
 * Unlike the other factories, this one depends on another definition. It looks up the
 * ToolStateManager bound under the LocalToolStateManager class with no qualifier, so resolution
 * fails unless that exact binding is registered.
 */
private fun createToolStateAggregator(_scope: Scope, parametersHolder: ParametersHolder): ToolStateAggregator =
  LocalToolStateAggregator(_scope.get<ToolStateManager>(LocalToolStateManager::class, null, null))

internal fun dummyGatewayModule(module: Module) {
  // PluginManager singleton
  run {
    // Each block binds one type in the root scope with no qualifier and no secondary types.
    // Lookups must therefore use this exact declared type, and an implementation class or
    // supertype will not match. Every block below follows this pattern.
    val definition = BeanDefinition(ScopeRegistry.rootScopeQualifier, PluginManager::class, null, definition = { parametersHolder ->
        createPluginManager(this, parametersHolder)
     }, kind = Kind.Singleton, secondaryTypes = emptyList())
    // Kind.Singleton with SingleInstanceFactory means the factory function runs at most once per
    // Koin application. Every later get returns that first instance.
    val factory = SingleInstanceFactory(definition)
    // Registration happens here. Another definition of the same type with no qualifier would
    // collide with this index entry.
    module.indexPrimaryType(factory)
    // When the module is marked created-at-start, the instance is built eagerly at Koin startup.
    // Otherwise it is built on the first get, and for ToolStateAggregator that first get is also
    // when a missing LocalToolStateManager would surface.
    if (module._createdAtStart) {
      module.prepareForCreationAtStart(factory)
    }
    KoinDefinition<PluginManager>(module = module, factory = factory)
  }

  // DevEnvironmentManager singleton
  run {
    val definition = BeanDefinition(ScopeRegistry.rootScopeQualifier, DevEnvironmentManager::class, null, definition = { parametersHolder ->
        createDevEnvironmentManager(this, parametersHolder)
     }, kind = Kind.Singleton, secondaryTypes = emptyList())
    val factory = SingleInstanceFactory(definition)
    module.indexPrimaryType(factory)
    if (module._createdAtStart) {
      module.prepareForCreationAtStart(factory)
    }
    KoinDefinition<DevEnvironmentManager>(module = module, factory = factory)
  }

  // EnvironmentVisibilityManager singleton
  run {
    val definition = BeanDefinition(ScopeRegistry.rootScopeQualifier, EnvironmentVisibilityManager::class, null, definition = { parametersHolder ->
        createEnvironmentVisibilityManager(this, parametersHolder)
     }, kind = Kind.Singleton, secondaryTypes = emptyList())
    val factory = SingleInstanceFactory(definition)
    module.indexPrimaryType(factory)
    if (module._createdAtStart) {
      module.prepareForCreationAtStart(factory)
    }
    KoinDefinition<EnvironmentVisibilityManager>(module = module, factory = factory)
  }

  // RemoteDevLogArchiveCollector singleton
  run {
    val definition = BeanDefinition(ScopeRegistry.rootScopeQualifier, RemoteDevLogArchiveCollector::class, null, definition = { parametersHolder ->
        createRemoteDevLogArchiveCollector(this, parametersHolder)
     }, kind = Kind.Singleton, secondaryTypes = emptyList())
    val factory = SingleInstanceFactory(definition)
    module.indexPrimaryType(factory)
    if (module._createdAtStart) {
      module.prepareForCreationAtStart(factory)
    }
    KoinDefinition<RemoteDevLogArchiveCollector>(module = module, factory = factory)
  }

  // RemoteProjectStatusAggregator singleton
  run {
    val definition = BeanDefinition(ScopeRegistry.rootScopeQualifier, RemoteProjectStatusAggregator::class, null, definition = { parametersHolder ->
        createRemoteProjectStatusAggregator(this, parametersHolder)
     }, kind = Kind.Singleton, secondaryTypes = emptyList())
    val factory = SingleInstanceFactory(definition)
    module.indexPrimaryType(factory)
    if (module._createdAtStart) {
      module.prepareForCreationAtStart(factory)
    }
    KoinDefinition<RemoteProjectStatusAggregator>(module = module, factory = factory)
  }

  // ToolStateAggregator singleton
  run {
    val definition = BeanDefinition(ScopeRegistry.rootScopeQualifier, ToolStateAggregator::class, null, definition = { parametersHolder ->
        createToolStateAggregator(this, parametersHolder)
     }, kind = Kind.Singleton, secondaryTypes = emptyList())
    val factory = SingleInstanceFactory(definition)
    module.indexPrimaryType(factory)
    if (module._createdAtStart) {
      module.prepareForCreationAtStart(factory)
    }
    KoinDefinition<ToolStateAggregator>(module = module, factory = factory)
  }
}
