/*
 * Fills a tool's settings model with the custom names already used by other installed tools, and
 * applies nothing back.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.CustomNamesModel
import com.jetbrains.toolbox.datamodel.ToolSettingsModel

class CustomNameSettingsModelSectionProvider(private val modelHolder: ApplicationManagerModelHolder) :
    SettingsModelSectionProvider {
    override fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        // Assumes the holder's model value is an ApplicationManagerModel, or the cast throws; the
        // item's own entry is matched by install dir and left out, and empty names are dropped.
        val existingCustomNames =
            (modelHolder.model.value as ApplicationManagerModel).localEntries
                .filterNot { localEntry -> localEntry.localItem.isEqualByInstallDir(item) } /* exclude itself */
                .map(ApplicationManagerModelLocalEntry::customName)
                .filterNot(String::isEmpty)

        model.customNames = CustomNamesModel(
                existingCustomNames
        )
    }

    override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) = Unit
}
