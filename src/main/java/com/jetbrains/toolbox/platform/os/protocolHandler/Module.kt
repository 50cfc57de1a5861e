/*
 * Registers a CallbackProtocolHandler singleton and exposes its Impl as a ProtocolHandler that
 * wraps that same instance.
 */
package com.jetbrains.toolbox.platform.os.protocolHandler

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val platformOsProtocolHandlerModule: Module = module {
  single<CallbackProtocolHandler> {
    return@single CallbackProtocolHandler()
  }
  // Consumers must ask for this binding with the Impl type qualifier.
  single<ProtocolHandler>(TypeQualifier(CallbackProtocolHandler.Impl::class)) {
    return@single CallbackProtocolHandler.Impl(get<CallbackProtocolHandler>())
  }
}
