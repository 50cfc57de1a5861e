/*
 * Registers Koin singletons for air protocol handling: a named counterpart manager and an
 * AirManager, both built from the shared ToolManager and AvailableToolsFacade, feed an
 * AirProtocolHandler together with app services. The handler is also bound as a ProtocolHandler
 * under its own type qualifier.
 */
package com.jetbrains.toolbox.air

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

val airModule = module {
    // The handler requests this binding by the same name, so renaming either side breaks
    // resolution.
    single<ToolCounterpartManager>(named("airToolManager")) {
        AirToolCounterpartManager(get<ToolManager>(), get<AvailableToolsFacade>())
    }
    single<AirManager> {
        AirManager(get<ToolManager>(), get<AvailableToolsFacade>())
    }
    single<AirProtocolHandler> {
        AirProtocolHandler(
            get<ToolLauncher>(),
            get<ToolCounterpartManager>(named("airToolManager")),
            get<AirManager>(),
            get<AirStatusManager>(),
            get<Notifications>(),
            get<WindowManager>(),
            get<UrlHandler>(),
            get<I18n>()
        )
    }
    // Delegating to the existing singleton means both bindings return one shared handler instance.
    single<ProtocolHandler>(TypeQualifier(AirProtocolHandler::class)) {
        get<AirProtocolHandler>()
    }
}
