package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.ExtensionJson
import com.jetbrains.toolbox.gateway.InstalledPlugin
import com.jetbrains.toolbox.gateway.PluginDescription
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.tools.PluginId
import java.io.Closeable

/** A plugin that ships with the program; it is loaded by the program's own class loader. */
class InstalledBuiltinPlugin(
    private val extensionJson: ExtensionJson,
    override val description: PluginDescription,
    override val icon: Image,
) : InstalledPlugin {
    override val name: String get() = extensionJson.meta.readableName
    override val version: BuildNumber get() = extensionJson.version
    override val xmlId: PluginId get() = extensionJson.id
    override val builtin: Boolean get() = true

    override fun close() = Unit
}

/** A plugin installed from an archive: its provider and the class loader its classes came from, closed on unload. */
class InstalledGatewayPlugin(
    private val extensionJson: ExtensionJson,
    override val description: PluginDescription,
    val remoteProvider: DevEnvironmentProvider,
    private val classLoader: ClassLoader,
    private val pluginIcon: Image?,
) : InstalledPlugin {
    override val icon: Image get() = pluginIcon ?: Image.Empty
    override val name: String get() = extensionJson.meta.readableName
    override val version: BuildNumber get() = extensionJson.version
    override val xmlId: PluginId get() = extensionJson.id
    override val builtin: Boolean get() = false

    override fun close() {
        (classLoader as? Closeable)?.close()
    }
}
