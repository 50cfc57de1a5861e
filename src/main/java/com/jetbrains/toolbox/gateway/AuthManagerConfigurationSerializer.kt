/*
 * Stores a plugin's accounts as single strings: serialize asks the plugin's PluginAuthInterface
 * for the account's text and encodes it, and deserialize decodes a string and hands it back to the
 * same interface to rebuild the account.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.PluginAuthInterface
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes plugin accounts as plain strings through the plugin's [PluginAuthInterface].
 */
internal class AuthManagerConfigurationSerializer<A : Account>(
    pluginId: String,
    private val pluginAuthInterface: PluginAuthInterface<A, *>
) : KSerializer<A> {

    /**
     * Appending pluginId gives each plugin's account type its own serial name.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.jetbrains.toolbox.gateway.auth.PluginAccount.$pluginId")

    override fun deserialize(decoder: Decoder): A {
        return pluginAuthInterface.deserialize(decoder.decodeString())
    }

    override fun serialize(encoder: Encoder, value: A) {
        encoder.encodeString(pluginAuthInterface.serialize(value))
    }
}
