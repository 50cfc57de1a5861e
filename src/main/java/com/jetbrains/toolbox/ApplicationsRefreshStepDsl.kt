package com.jetbrains.toolbox

import org.koin.core.definition.Definition
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier

/** Registers a step of the tool-list refresh among the [ApplicationsRefreshStep]s, keyed by its own type. */
inline fun <reified T : ApplicationsRefreshStep> Module.applicationsRefreshStep(noinline definition: Definition<T>) {
    single<ApplicationsRefreshStep>(TypeQualifier(T::class), definition = definition)
}
