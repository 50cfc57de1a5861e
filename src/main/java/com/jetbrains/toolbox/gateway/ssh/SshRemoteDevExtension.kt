package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension
import com.jetbrains.toolbox.api.remoteDev.RemoteProvider
import kotlinx.coroutines.CoroutineScope

/** The built-in SSH plugin's entry point: the SSH provider on the plugin's scope and settings store. */
class SshRemoteDevExtension : RemoteDevExtension {
    override fun createRemoteProviderPluginInstance(serviceLocator: ServiceLocator): RemoteProvider =
        SshRemoteProvider(
            serviceLocator.getService(CoroutineScope::class.java),
            serviceLocator.getService(PluginSettingsStore::class.java),
            serviceLocator
        )
}
