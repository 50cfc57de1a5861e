/*
 * Koin module that registers two PluginAutoupdateVetoer singletons and eagerly starts the plugin
 * auto-update worker. One vetoer is based on client connections and the other on open screens. The
 * worker receives every bound vetoer through getAll, so adding another binding here adds it to the
 * checks.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val gatewayAutoupdateModule = module {

    single { ActiveConnectionsPluginAutoupdateVetoer(get<ClientConnectionTracker>()) } bind PluginAutoupdateVetoer::class

    single { ActiveScreenPluginAutoupdateVetoer(get<NavigatorFactory>()) } bind PluginAutoupdateVetoer::class

    // The worker is launched eagerly when the module is loaded
    single<Job>(named("gatewayAutoupdateWorker"), createdAtStart = true) {
        // The worker runs as a Job in the injected CoroutineScope, so cancelling that scope stops
        // it.
        get<CoroutineScope>().launch {
            pluginAutoupdateWorker(
                settingsManager = get<SettingsManager>(),
                pluginManager = get<PluginManager>(),
                vetoers = getAll()
            )
        }
    }
}
