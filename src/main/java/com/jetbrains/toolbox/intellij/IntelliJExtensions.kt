package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.IntelliJProductCode
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.PolymorphicModuleBuilder

/**
 * The IDE settings of one channel: its directories, its heap size ([xmx]), and whether its VM
 * options file is the IDE's default one.
 */
@Serializable
@SerialName("intellij")
data class IntelliJChannelExtension(
    val ideDirectories: IDEDirectories = IDEDirectories(),
    val xmx: String? = null,
    val defaultVmOptionsLocation: Boolean = true,
) : ChannelExtension

/**
 * What an installed IDE brings: its default directories and heap size, and its product code.
 */
@Serializable
@SerialName("intellij")
data class IntelliJToolExtension(
    val defaultConfigDirectories: IDEDirectories?,
    val defaultXmx: String? = null,
    val productCode: IntelliJProductCode? = null,
) : ToolExtension

val Channel.intellij: IntelliJChannelExtension?
    get() = extensions.firstNotNullOfOrNull { it as? IntelliJChannelExtension }

@JvmName("intellijOf")
fun Channel.getIntellij(): IntelliJChannelExtension? = intellij

val EphemeralTool.intellijExtension: IntelliJToolExtension?
    get() = extensions.firstNotNullOfOrNull { it as? IntelliJToolExtension }

@JvmName("intellijExtensionOf")
fun EphemeralTool.getIntellijExtension(): IntelliJToolExtension? = intellijExtension

/**
 * The channel's IDE directories, each one it leaves unset taken from the IDE's defaults.
 */
fun ChannelState.getResolvedConfigDirectories(): IDEDirectories? =
    channel.intellij?.ideDirectories?.override(tool.intellijExtension?.defaultConfigDirectories)

/**
 * The default directories the installed IDE recorded, null for other tools.
 */
fun getCurrentDefaultConfigDirectories(toolInstance: ToolInstance): IDEDirectories? =
    toolInstance.tool.intellijExtension?.defaultConfigDirectories

@JvmName("currentDefaultConfigDirectoriesOf")
fun ToolInstance.getCurrentDefaultConfigDirectories(): IDEDirectories? = getCurrentDefaultConfigDirectories(this)

val State.currentDefaultConfigDirectories: IDEDirectories?
    get() = tool.intellijExtension?.defaultConfigDirectories

/**
 * Registers the IDE extensions for polymorphic serialization of channels and tools.
 */
class IntelliJExtensionRegistrar : ExtensionRegistrar {
    override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
        builder.subclass(IntelliJChannelExtension::class, IntelliJChannelExtension.serializer())
    }

    override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
        builder.subclass(IntelliJToolExtension::class, IntelliJToolExtension.serializer())
    }
}
