/*
 * Supplies a provider plugin named "Dummy" whose environment list is already loaded and empty,
 * with a bundled SVG logo as its icon.
 */
package com.jetbrains.toolbox.gateway.dummy

import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.remoteDev.AbstractRemoteProvider
import com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension
import com.jetbrains.toolbox.api.remoteDev.RemoteProvider
import com.jetbrains.toolbox.api.remoteDev.RemoteProviderEnvironment
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import kotlinx.coroutines.flow.MutableStateFlow

/** The built-in plugin of development builds: a provider that lists no environments. */
class DummyRemoteDevExtension : RemoteDevExtension {
    override fun createRemoteProviderPluginInstance(serviceLocator: ServiceLocator): RemoteProvider =
        object : AbstractRemoteProvider("Dummy") {
            // A Value, not a loading state, so the empty list is reported as already loaded.
            override val environments = MutableStateFlow<LoadableState<List<RemoteProviderEnvironment>>>(LoadableState.Value(emptyList()))
            override val iconResource get() = dummyLogo
        }

    companion object {
        /**
         * Built once in the companion and shared by every provider instance this extension
         * creates.
         */
        val dummyLogo = image(jvmResourceReader(), "dummy-logo.svg")
    }
}
