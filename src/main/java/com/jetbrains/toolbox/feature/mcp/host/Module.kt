/*
 * Registers both entity types with Koin, each under a qualifier of its companion class, and
 * defines a job that links hosts to servers through the container's CoroutineScope.
 */
package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.rhizomedb.EntityType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

val mcpHostModule: Module = module {
  single<EntityType<*>>(qualifier = TypeQualifier(McpHost.Companion::class)) { McpHost }
  single<EntityType<*>>(qualifier = TypeQualifier(McpHostServerLink.Companion::class)) { McpHostServerLink }

  // Because of createdAtStart, connectServers runs when Koin starts rather than on first lookup.
  single<Job>(qualifier = named("mcpHostCoroutines"), createdAtStart = true) {
    connectServers(get<CoroutineScope>())
  }
}
