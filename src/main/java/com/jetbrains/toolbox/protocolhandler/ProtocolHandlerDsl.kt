package com.jetbrains.toolbox.protocolhandler

import org.koin.core.definition.Definition
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier

/** Registers a jetbrains:// handler among the [ProtocolHandler]s, keyed by its own type. */
inline fun <reified T : ProtocolHandler> Module.protocolHandler(noinline definition: Definition<T>) {
    single<ProtocolHandler>(TypeQualifier(T::class), definition = definition)
}
