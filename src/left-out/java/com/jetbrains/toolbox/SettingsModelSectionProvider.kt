/*
 * Declares per-section settings-model operations for a feed item: a plain generate step and a
 * suspending apply step.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ToolSettingsModel

interface SettingsModelSectionProvider {
    fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel)
    suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel)
}
