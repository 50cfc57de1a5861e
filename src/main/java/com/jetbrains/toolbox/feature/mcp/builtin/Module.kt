package com.jetbrains.toolbox.feature.mcp.builtin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Module for the built-in MCP feature.
 *
 * The singleton is created at start and launches [fillAvailableMcpServers]
 * in the shared [CoroutineScope]; the resulting [Job] is what gets registered.
 */
val mcpBuiltinModule: Module = module {
    // createdAtStart makes Koin build this at startup, so filling the server list begins without
    // anyone requesting the Job.
    single<Job>(qualifier = named("mcpBuiltinCoroutines"), createdAtStart = true) {
        val scope: CoroutineScope = get()
        scope.launch { fillAvailableMcpServers() }
    }
}
