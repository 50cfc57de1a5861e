/*
 * Koin module that registers four entity types as EntityType singletons, eagerly builds an
 * LlmEndpointsCollector from the registered LlmFunction beans and a CoroutineScope, and adds one
 * named function.
 */
package com.jetbrains.toolbox.platform.llm.endpoints

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionInfoEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmToolEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmToolInteractiveRequestEntity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val llmEndpointsModule = module(createdAtStart = false) {
  // All four entity bindings share the type EntityType<*>, so each needs its own companion-class
  // qualifier to stay a separate definition.
  single<EntityType<*>>(TypeQualifier(LlmToolEntity.Companion::class)) {
    LlmToolEntity
  }

  single<EntityType<*>>(TypeQualifier(LlmFunctionEntity.Companion::class)) {
    LlmFunctionEntity
  }

  single<EntityType<*>>(TypeQualifier(LlmFunctionInfoEntity.Companion::class)) {
    LlmFunctionInfoEntity
  }

  single<EntityType<*>>(TypeQualifier(LlmToolInteractiveRequestEntity.Companion::class)) {
    LlmToolInteractiveRequestEntity
  }

  // This overrides the module's createdAtStart = false, so the collector is built at startup.
  single(createdAtStart = true) {
    LlmEndpointsCollector(
      functions = getAll<LlmFunction>(),
      scope = get<CoroutineScope>()
    )
  }

  // getAll above picks up this binding along with any other LlmFunction definitions.
  single<LlmFunction>(named("test_fun")) { TestFunc() }
}
