@file:JvmName("GatewayModuleKt")

package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.applicationsRefreshStep
import com.jetbrains.toolbox.gateway.impl.ToolCounterpartManagerImpl
import com.jetbrains.toolbox.protocolhandler.protocolHandler
import com.jetbrains.toolbox.gateway.pluginManagement.InstalledPluginsRegistry
import com.jetbrains.toolbox.gateway.pluginManagement.MarketplacePluginFetcher
import com.jetbrains.toolbox.gateway.pluginManagement.MarketplacePluginsProvider
import com.jetbrains.toolbox.gateway.pluginManagement.MarketplaceProgressUtil
import com.jetbrains.toolbox.gateway.pluginManagement.PluginManagerImpl
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

// Koin modules for the gateway: the core protocol handler, the full gateway bindings
// and a dummy variant.
val coreGatewayModule: Module = module {
    protocolHandler {
        GatewayEnableProtocolHandler(get())
    }
}

val gatewayModule: Module = module {
    includes(gatewayRemoteModule, gatewayConnectionModule, gatewayPluginsModule, gatewayEnvironmentsModule, ModuleKt.sshModule)
    single<ToolCounterpartManager> {
        // The two delegates are resolved by name. An unqualified get<ToolCounterpartManager>()
        // here would resolve to this same binding.
        ToolCounterpartManagerImpl(get<ToolCounterpartManager>(named("airToolManager")), get<ToolCounterpartManager>(named("ideaToolManager")))
    }

    single {
        MarketplacePluginFetcher(get(), get(), get(), get())
    }

    single {
        InstalledPluginsRegistry()
    }

    single {
        // Receives the registry's plugins value, not the registry itself.
        MarketplacePluginsProvider(get(), get(), get(), get<InstalledPluginsRegistry>().plugins, get(), get())
    }

    single {
        // Not registered in Koin, so only this manager holds it.
        val marketplaceProgressUtil = MarketplaceProgressUtil()
        PluginManagerImpl(
            get(), get(), get(), get(), get(), get(),
            get(named("plugin-api-classloader")), get(), marketplaceProgressUtil,
            get(), get(), get(), get(), get(), get<MarketplacePluginsProvider>()
        )
    } bind PluginManager::class

    applicationsRefreshStep {
        // Returns the single PluginManagerImpl instance, so the refresh step and other consumers
        // use one manager.
        get<PluginManagerImpl>()
    }

    single<DevEnvironmentManager> {
        DevEnvironmentManagerImpl(get())
    }
}

val dummyGatewayModule: Module = module {
    dummyGatewayModule(this)
}
