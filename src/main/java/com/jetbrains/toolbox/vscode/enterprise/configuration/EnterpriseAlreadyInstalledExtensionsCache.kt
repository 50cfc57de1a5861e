/*
 * Tracks which extension ids have already been installed for each tool, as ExtensionsForTool
 * records in the shared cache state, keyed by toolId.value. An unknown tool reads as an empty set.
 * Writing replaces a tool's whole set, not merging it, so callers must pass the full set they want
 * kept.
 */
package com.jetbrains.toolbox.vscode.enterprise.configuration

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.coroutines.flow.update
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class EnterpriseAlreadyInstalledExtensionsCache(cacheManager: CacheManager<List<ExtensionsForTool>>) :
    EnterpriseCacheManager<List<ExtensionsForTool>>(cacheManager) {

    fun get(toolId: ToolId): Set<String> {
        return cache.value.firstOrNull { it.toolId == toolId.value }?.extensions ?: emptySet()
    }

    fun set(toolId: ToolId, extensions: Set<String>) {
        // The update retries on concurrent change, so the find-and-replace below acts on the
        // latest list.
        cache.update { prev ->
            val newExtensions = ExtensionsForTool(toolId.value, extensions)
            val index = prev.indexOfFirst { it.toolId == toolId.value }
            if (index == -1) {
                prev + newExtensions
            } else {
                prev.toMutableList().also { it[index] = newExtensions }
            }
        }
    }
}
