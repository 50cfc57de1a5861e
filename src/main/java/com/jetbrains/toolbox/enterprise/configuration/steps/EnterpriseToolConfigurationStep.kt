package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ToolInstance

/** One step of applying the organisation configuration to a tool; it returns the tool as changed. */
interface EnterpriseToolConfigurationStep {
    val displayName: LocalizableString get() = trl("Updating configuration…")

    suspend fun execute(toolInstance: ToolInstance): ToolInstance
}
