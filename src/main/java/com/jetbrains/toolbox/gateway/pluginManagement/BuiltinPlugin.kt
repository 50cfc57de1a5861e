/*
 * Describes a plugin bundled with the application. It carries identity, description, version,
 * icon, an entrypoint class name and theme colors, always reports itself as built in, and can
 * convert itself into an ExtensionJson.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.gateway.AvailablePlugin
import com.jetbrains.toolbox.gateway.ExtensionJson
import com.jetbrains.toolbox.gateway.Meta
import com.jetbrains.toolbox.gateway.PluginDescription
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.unknownBackgroundColors

data class BuiltinPlugin(
    override val xmlId: PluginId,
    override val name: String,
    override val description: PluginDescription,
    val version: BuildNumber,
    override val icon: Image,
    val entrypoint: String,
    val backgroundColors: BackgroundColors = unknownBackgroundColors,
) : AvailablePlugin {
    override val installed: Boolean
        get() = TODO("Not yet implemented")

    override val builtIn: Boolean
        get() = true

    /**
     * Builds the extension manifest from the current application build number rather than from
     * version. It pairs the plugin name and description text with a fixed vendor name, a vendor
     * URL and the background colors.
     */
    fun toExtensionJson() = ExtensionJson(
        xmlId,
        Build.buildNumber,
        Meta(name, description.description, "JetBrains", "https://jetbrains.com/", backgroundColors),
        maximumCompatibleVersion
    )
}
