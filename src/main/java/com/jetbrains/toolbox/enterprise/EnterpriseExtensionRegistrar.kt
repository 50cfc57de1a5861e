/*
 * Registers the enterprise extension types with kotlinx.serialization polymorphic module builders.
 * This lets channel and tool extensions of these concrete classes be encoded and decoded through
 * their base types.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionImpl
import com.jetbrains.toolbox.enterprise.settings.FrontendEnterpriseChannelExtensionImpl
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.modules.PolymorphicModuleBuilder

class EnterpriseExtensionRegistrar : ExtensionRegistrar {
  /**
   * Adds both enterprise channel extension classes to the channel hierarchy, each paired with its
   * generated serializer.
   */
  override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
    builder.subclass(EnterpriseChannelExtensionImpl::class, EnterpriseChannelExtensionImpl.serializer())
    builder.subclass(FrontendEnterpriseChannelExtensionImpl::class, FrontendEnterpriseChannelExtensionImpl.serializer())
  }

  override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
    builder.subclass(EnterpriseToolExtension::class, EnterpriseToolExtension.serializer())
  }
}
