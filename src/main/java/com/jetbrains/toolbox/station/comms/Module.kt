/*
 * Wires the station communication components into Koin dependency-injection modules. The lazy
 * module declares singletons for the host application, discovery service, path-named request
 * handlers, a Netty event loop and the client provider, each built on first lookup. The main
 * module includes it and adds a Netty server built eagerly from those definitions.
 */
package com.jetbrains.toolbox.station.comms

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.netty.server.NettyServicesServerBase
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.station.comms.discovery.DiscoveryHandler
import com.jetbrains.toolbox.station.comms.services.ClientProviderStub
import com.jetbrains.toolbox.station.comms.services.DefaultDiscoveryService
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.DiscoveryServiceStub
import com.jetbrains.toolbox.station.comms.services.LogFilesServiceHandler
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.station.comms.services.ToolboxStationServicesClientProvider

import io.netty.channel.EventLoopGroup
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val stationCommunicationsLazyModule = module {
    single { ToolboxServicesHostApplication() } bind ServicesServerHostApplication::class
    single { DefaultDiscoveryService(get<ServicesServerHostApplication>(), get()) } bind DiscoveryService::class
    // The path qualifiers keep the two handler singletons distinct, although both are bound to
    // StationServiceRequestHandler.
    single(named("/discovery")) {
        // This resolves the singleton declared above, which is registered as
        // DefaultDiscoveryService and also bound to DiscoveryService.
        DiscoveryHandler(get<DefaultDiscoveryService>(), get<AppLifecycleTracker>())
    } bind StationServiceRequestHandler::class
    single(named("/remoteDev/getLogs")) {
        LogFilesServiceHandler(get<DiscoveryService>())
    } bind StationServiceRequestHandler::class
    single<EventLoopGroup> { MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory()) }
    single { ToolboxStationServicesClientProvider(get(), get<DiscoveryService>()) }
        .bind(StationServicesClientProvider::class)
}

val stationCommunicationsModule = module {
    includes(stationCommunicationsLazyModule)
    // getAll() gathers every definition of the constructor's parameter type, and createdAtStart
    // builds the server when Koin starts rather than on first use.
    single(createdAtStart = true) { NettyServicesServerBase(getAll(), get<ServicesServerHostApplication>()) }
}

// Stub implementations of the discovery service and the client provider.
private val dummyStationCommunicationsModule = module {
    single<DiscoveryService> { DiscoveryServiceStub() }
    single<StationServicesClientProvider> { ClientProviderStub() }
}
