/*
 * Remembers, per tool, which setting entries have already been applied, holding them as a list of
 * SettingsForTool in the shared cache state. Lookup and write both match records on toolId.value.
 * A tool with no record reads as an empty list, and set never adds a second record for a tool that
 * is already stored.
 */
package com.jetbrains.toolbox.vscode.enterprise.configuration

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.coroutines.flow.update
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class EnterpriseAlreadyAppliedVsCodeSettingsCache(cacheManager: CacheManager<List<SettingsForTool>>) :
    EnterpriseCacheManager<List<SettingsForTool>>(cacheManager) {
        
    fun get(toolId: ToolId): List<SettingEntry> {
        return cache.value.firstOrNull { it.toolId == toolId.value }?.entries ?: emptyList()
    }

    fun set(toolId: ToolId, entries: List<SettingEntry>) {
        // The update on the flow reruns this lambda against fresh state if another writer changes
        // the cache in between, so no concurrent write is lost.
        cache.update { prev ->
            val newSettings = SettingsForTool(toolId.value, entries)
            val index = prev.indexOfFirst { it.toolId == toolId.value }
            if (index == -1) {
                prev + newSettings
            } else {
                // The list is copied rather than changed in place, and the replaced record keeps
                // its position.
                prev.toMutableList().also { it[index] = newSettings }
            }
        }
    }
}
