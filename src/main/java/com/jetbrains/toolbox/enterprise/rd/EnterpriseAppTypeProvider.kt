package com.jetbrains.toolbox.enterprise.rd

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ToolInstance

/** The tool id the organisation configuration is looked up by; for a remote IDE's backend or client it differs. */
interface EnterpriseAppTypeProvider {
    suspend fun updateToolExtensionAppType(toolInstance: ToolInstance): ToolInstance
    fun provideAppTypeFromExtension(toolInstance: ToolInstance): ToolId
}
