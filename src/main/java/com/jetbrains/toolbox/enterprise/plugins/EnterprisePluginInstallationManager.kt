package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import okhttp3.HttpUrl

/** Installs one plugin from the organisation's repository into a tool; null when it could not. */
interface EnterprisePluginInstallationManager {
    suspend fun installPlugin(
        toolInstance: ToolInstance,
        pluginUrl: HttpUrl,
        pluginId: PluginId,
        pluginVersion: BuildNumber?,
        pluginChannel: String,
        pluginSource: EnterprisePluginSource?,
    ): ToolInstance?
}
