/*
 * Each registrar adds one concrete tool extension class, with its generated serializer, to the
 * polymorphic module builder for ToolExtension. Polymorphic decoding of a tool extension can then
 * produce that subclass.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.LinuxToolExtension
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.modules.PolymorphicModuleBuilder

/**
 * Registers only ClientToolExtension; a registrar adds nothing beyond the one subclass it names.
 */
class ClientToolExtensionRegistrar : ExtensionRegistrar {
    override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
        builder.subclass(ClientToolExtension::class, ClientToolExtension.serializer())
    }
}

class LinuxExtensionRegistrar : ExtensionRegistrar {
    override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
        builder.subclass(LinuxToolExtension::class, LinuxToolExtension.serializer())
    }
}
