/*
 * Registers the Inno Setup extension as a polymorphic ToolExtension subclass so that tools
 * carrying it can be serialized and deserialized.
 */
package com.jetbrains.toolbox.innosetup

import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.modules.PolymorphicModuleBuilder

class InnoSetupToolExtensionRegistrar: ExtensionRegistrar {
    override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
        builder.subclass(InnoSetupToolExtension::class, InnoSetupToolExtension.serializer())
    }
}
