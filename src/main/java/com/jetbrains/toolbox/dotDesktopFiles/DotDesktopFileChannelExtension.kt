package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.PolymorphicModuleBuilder

/**
 * The `.desktop` file of a tool's channel: a name in the applications folder, or the path of a
 * file found with a detected tool. The program rewrites only the files it manages.
 */
@Serializable
@SerialName("dotDesktopFile")
data class DotDesktopFileChannelExtension(
  @Serializable(with = OkioPathSerializer::class)
  val dotDesktopFileName: okio.Path?,
  val managedByUs: Boolean = true,
) : ChannelExtension {
  fun isExternal(): Boolean = !managedByUs
}

fun getDotDesktopFileChannelExtension(channel: Channel): DotDesktopFileChannelExtension? =
  channel.extensions.filterIsInstance<DotDesktopFileChannelExtension>().firstOrNull()

/** Lets channels with a `.desktop` file extension be saved and read back. */
class DotDesktopFileExtensionRegistrar : ExtensionRegistrar {
  override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
    builder.subclass(DotDesktopFileChannelExtension::class, DotDesktopFileChannelExtension.serializer())
  }

  override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {}
}
