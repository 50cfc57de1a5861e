/*
 * Registers one browser's host by running each of its strategies, in list order, against the same
 * manifest path.
 */
package com.jetbrains.toolbox.extension.registration

import com.jetbrains.toolbox.extension.registration.strategy.RegistrationStrategy
import okio.Path

/** Registers the program as a browser's native messaging host. */
interface NativeMessagingHostRegistrar {
    fun register()
}

class NativeMessagingHostRegistrarImpl(
    private val nativeMessagingHostManifestPath: Path,
    private val registrationStrategies: List<RegistrationStrategy>,
) : NativeMessagingHostRegistrar {
    override fun register() {
        // An exception from one strategy stops the later strategies and reaches the caller.
        registrationStrategies.forEach { it.register(nativeMessagingHostManifestPath) }
    }
}
