/*
 * Merges organisation settings into an editor's settings.json and records what it wrote in a cache
 * keyed by tool id. applySettings first compares the configured entries with the cached ones. It
 * then parses the file on the IO dispatcher, overlays the new values and writes the file back
 * pretty-printed.
 */
package com.jetbrains.toolbox.vscode.enterprise.configuration

import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.vscode.vsCodeLikeUserDataDirectory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Writes the organisation's settings into a VS Code-like editor's user settings.json. Each value is written once:
 * a setting the user changed afterwards stays as the user left it until the organisation changes its value.
 */
class EnterpriseVsCodeSettingsManager(
    private val alreadyAppliedSettingsCache: EnterpriseAlreadyAppliedVsCodeSettingsCache,
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
) {
    private val json = Json { prettyPrint = true }

    suspend fun applySettings(config: ToolV2, toolInstance: ToolInstance) {
        val entries = config.vscodeSettings?.map { (key, value) -> SettingEntry(key, value) } ?: return
        val alreadyApplied = alreadyAppliedSettingsCache.get(config.toolId)
        // An entry matches only when both key and value are equal, so a changed value is applied
        // again.
        val toApply = entries.filterNot { it in alreadyApplied }
        if (toApply.isEmpty()) {
            Logger.info("No VsCode settings to apply")
            return
        }
        val settingsFile = vsCodeLikeUserDataDirectory(toolInstance.tool.toolId)?.resolve("User")?.resolve("settings.json") ?: return
        withContext(Dispatchers.IO) {
            val current = if (fileSystem.exists(settingsFile)) {
                try {
                    // An empty or blank file counts as an empty object. A file whose top level is
                    // not an object also throws here and is left as it is.
                    json.parseToJsonElement(fileSystem.read(settingsFile) { readUtf8() }.ifBlank { "{}" }).jsonObject
                } catch (e: Exception) {
                    // comments or trailing commas: leave the user's file alone
                    Logger.error(e) { "Unable to read $settingsFile, the organisation's settings are not applied" }
                    return@withContext
                }
            } else JsonObject(emptyMap())
            // New values replace keys already present and keep every other key: {"a":1,"b":2} with
            // a=3 gives {"a":3,"b":2}.
            val updated = JsonObject(current + toApply.associate { it.key to it.value })
            settingsFile.parent?.let { fileSystem.createDirectories(it) }
            fileSystem.write(settingsFile) { writeUtf8(json.encodeToString(JsonObject.serializer(), updated)) }
            Logger.info("Applied VsCode settings ${toApply.map { it.key }} to $settingsFile")
            // Caches all configured entries, not just the new ones, and only after the write. A
            // failed read returns before this point, so the same entries are tried again on the
            // next run.
            alreadyAppliedSettingsCache.set(config.toolId, entries)
        }
    }
}
