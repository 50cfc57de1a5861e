package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.tools.PluginId

/** A provider plugin the user can install: one of the built-in ones or one from the plugin marketplace. */
interface AvailablePlugin {
    val xmlId: PluginId
    val name: String
    val description: PluginDescription
    val icon: Image
    val installed: Boolean
    val builtIn: Boolean
}
