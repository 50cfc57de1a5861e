package com.jetbrains.toolbox.protocolhandler

import com.jetbrains.toolbox.CommandLine
import java.net.URI
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/**
 * Hands a `jetbrains://` link (from the command line, another instance or the daemon) to the first
 * registered [ProtocolHandler] that accepts it.
 */
class JetBrainsProtocolHandler(private val handlers: List<ProtocolHandler>) {
    class HandleOutcome(val handlerFound: Boolean, val shouldAllowUi: Boolean)

    suspend fun handle(uri: String, commandLine: CommandLine? = null): HandleOutcome {
        val parsed = try {
            URI(uri)
        } catch (e: Exception) {
            Logger.warn(e, "Not a valid link: $uri")
            return HandleOutcome(handlerFound = false, shouldAllowUi = false)
        }
        val handler = handlers.firstOrNull { it.canHandle(parsed) }
        if (handler == null) {
            Logger.warn("No handler for the link $uri (origin: ${commandLine?.commandOrigin})")
            return HandleOutcome(handlerFound = false, shouldAllowUi = false)
        }
        handler.handle(parsed)
        return HandleOutcome(handlerFound = true, shouldAllowUi = handler.impliesUiMode)
    }
}

val protocolHandlerModule = module {
    // Every ProtocolHandler bound anywhere in the container takes part
    single { JetBrainsProtocolHandler(getAll()) }

    single<ProtocolHandler>(TypeQualifier(InternalModeProtocolHandler::class)) {
        InternalModeProtocolHandler(get(), get(), get(), get(), get(), get())
    }
}
