package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import kotlinx.serialization.json.JsonObject

class ReSharperSettingsModelSectionProvider : SettingsModelSectionProvider {
    override fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        model.resharper = item.feedItem.resharper?.let { JsonObject(emptyMap()) }
    }

    override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) { }
}
