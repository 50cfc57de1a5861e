package com.jetbrains.toolbox.gateway.ssh.hints

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.gateway.ToolPathRegisterService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** The remote IDE install paths known per environment, kept in the plugin's settings. */
class IdePathsCache(private val settingsStore: PluginSettingsStore, private val json: Json) {
  private val serializer = MapSerializer(String.serializer(), ListSerializer(String.serializer()))

  fun get(): Map<String, List<String>> =
    settingsStore[SETTING]?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }.orEmpty()

  fun add(environmentId: String, paths: List<String>): List<String> {
    val all = get()
    val merged = (all[environmentId].orEmpty() + paths).distinct()
    settingsStore[SETTING] = json.encodeToString(serializer, all + (environmentId to merged))
    return merged
  }

  private companion object {
    const val SETTING = "idePaths"
  }
}

/**
 * Remembers the IDEs an imported host's projects were opened with and registers them with the
 * environment made from it; the remembered paths are registered again when the plugin starts.
 */
class IdePathsService(
  private val cache: IdePathsCache,
  private val toolPathRegisterService: ToolPathRegisterService,
  private val scope: CoroutineScope,
) {
  init {
    scope.launch {
      cache.get().forEach { (environmentId, paths) -> toolPathRegisterService.registerToolPaths(environmentId, paths) }
    }
  }

  fun addIdePaths(environmentId: String, paths: List<String>) {
    if (paths.isEmpty()) return
    val all = cache.add(environmentId, paths)
    scope.launch { toolPathRegisterService.registerToolPaths(environmentId, all) }
  }
}
