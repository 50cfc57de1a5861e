package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.PolymorphicModuleBuilder

/**
 * The Windows "Uninstall" registry entry of one channel: its key name, whether the program wrote it,
 * and the uninstall command of an entry another installer wrote.
 */
@Serializable
@SerialName("windowsRegistration")
data class WindowsRegistrationChannelExtension(
    val uninstallId: String,
    val isManagedByToolbox: Boolean,
    val uninstallString: String?,
) : ChannelExtension

fun getWindowsRegistrationExtension(channel: Channel): WindowsRegistrationChannelExtension? =
    channel.extensions.firstNotNullOfOrNull { it as? WindowsRegistrationChannelExtension }

class WindowsRegistrationExtensionRegistrar : ExtensionRegistrar {
    override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
        builder.subclass(WindowsRegistrationChannelExtension::class, WindowsRegistrationChannelExtension.serializer())
    }
}
