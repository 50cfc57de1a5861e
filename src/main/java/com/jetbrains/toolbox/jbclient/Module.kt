/*
 * Registers the thin-client services as Koin singletons. The counterpart manager is bound only
 * under the name "ideaToolManager", so JBClientManager has to ask for it by that name. The IDE
 * request handlers are keyed by their endpoint names.
 */
package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.recents.RecentProjectsMetaInfo
import com.intellij.station.comms.common.services.IdeProtocolHandlerService
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/** The thin client: its builds, launching and connecting it, its links, and the IDE services it talks to. */
val jbClientModule = module {
    single(definition = AvailableJBClientSourceFactory())
    // Koin creates a single only on its first lookup, and the synchronizer starts collecting in
    // its init, so it does nothing until something resolves it.
    single(definition = AvailableJBClientSourceSynchronizerFactory())
    // bind adds ClientBuildInfoProvider as a second type, so get() by the interface finds this
    // singleton.
    single(definition = ClientBuildInfoProviderImplFactory()) bind ClientBuildInfoProvider::class
    single(definition = EnterpriseCodeWithMeSessionProviderFactory())
    // The plain get() calls resolve ToolManager, ProcessRunner and CoroutineScope by type.
    single { JBClientManager(get(named("ideaToolManager")), get(), get(), get()) }
    single(definition = JBClientConnectionHandleManagerImplFactory()) bind JBClientConnectionHandleManager::class
    single(named("jbClient"), definition = JBClientProtocolHandlerFactory()) bind ProtocolHandler::class
    // This returns the handler already registered under "jbClient" instead of building a second
    // one, so join calls and protocol links share one object.
    single<CodeWithMeJoinService> { get<JBClientProtocolHandler>(named("jbClient")) }
    single<ToolCounterpartManager>(named("ideaToolManager")) { IntelliJToolCounterpartManager(get(), get()) }
    single<ToolUninstallHandler>(named("jbClientData")) { JBClientDataUninstallHandler(get()) }
    // The endpoint string is the qualifier, so a handler is looked up by the endpoint a request
    // names.
    single<StationServiceRequestHandler>(named(IdeProtocolHandlerService.endpoint)) { ToolboxProtocolHandler(get(), get()) }
    single { RecentProjectActionsRunner(get(), get(), get()) }
    single<StationServiceRequestHandler>(named(RecentProjectsMetaInfo.endpoint)) {
        RecentProjectsHandler(get(), get(), get(), get(), get(), get(), get(), get())
    }
}
