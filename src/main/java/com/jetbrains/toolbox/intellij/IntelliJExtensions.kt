package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.IntelliJProductCode
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.PolymorphicModuleBuilder

/**
 * The IDE settings of one channel: whether its VM options file is the IDE's default one, its heap
 * size ([xmx]), its directories, default directories that replace the IDE's own
 * ([configDirectoriesOverride]), and the file of the language plugin the program put in.
 */
@Serializable
@SerialName("intellij")
data class IntelliJChannelExtension(
    val defaultVmOptionsLocation: Boolean = true,
    val xmx: String? = null,
    val ideDirectories: IDEDirectories = IDEDirectories(),
    val configDirectoriesOverride: IDEDirectories? = null,
    val localizationPluginFileName: String? = null,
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
 * The IDE's default directories now in force: the channel's override, else the IDE's own defaults.
 */
fun currentDefaultConfigDirectories(channel: Channel, tool: EphemeralTool): IDEDirectories? =
    channel.intellij?.configDirectoriesOverride ?: tool.intellijExtension?.defaultConfigDirectories

val State.currentDefaultConfigDirectories: IDEDirectories?
    get() = (this as? ChannelState)?.let { currentDefaultConfigDirectories(it.channel, it.tool) }

@JvmName("currentDefaultConfigDirectoriesOfState")
fun State.getCurrentDefaultConfigDirectories(): IDEDirectories? = currentDefaultConfigDirectories

@JvmName("currentDefaultConfigDirectoriesOfInstance")
fun ToolInstance.getCurrentDefaultConfigDirectories(): IDEDirectories? = currentDefaultConfigDirectories(channel, tool)

@JvmName("currentDefaultConfigDirectoriesFor")
fun getCurrentDefaultConfigDirectories(toolInstance: ToolInstance): IDEDirectories? = toolInstance.getCurrentDefaultConfigDirectories()

/**
 * The channel's IDE directories, each one it leaves unset taken from the IDE's defaults.
 */
fun ChannelState.getResolvedConfigDirectories(): IDEDirectories? =
    channel.intellij?.ideDirectories?.override(tool.intellijExtension?.defaultConfigDirectories)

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
