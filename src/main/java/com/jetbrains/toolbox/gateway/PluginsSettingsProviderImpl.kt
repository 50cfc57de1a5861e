/*
 * Builds a settings map for each plugin from the plugin's settings.json, with enterprise-provided
 * settings layered on top, and saves local edits back to that file. forPlugin decodes the file
 * into a flat string map and blocks while it fetches the enterprise entries for the plugin id. It
 * wraps both in the merged view and passes that to PluginSettingsStoreImpl. The store's mutators
 * change the local map, then call a callback that rewrites the file from that same map, so each
 * write is in the next save.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.enterprise.settings.ToolboxPluginSettingsPayload
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsStorage
import java.io.FileNotFoundException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream
import kotlinx.serialization.json.jsonPrimitive
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.platform.tools.PluginId

class PluginsSettingsProviderImpl(
    private val pluginDataDirectoryProvider: PluginDataDirectoryProvider,
    private val enterpriseToolboxSettingsStorage: EnterpriseToolboxSettingsStorage,
    private val fileSystem: FileSystem
) : PluginsSettingsProvider {
    /**
     * isLenient lets decoding accept relaxed JSON such as unquoted strings; prettyPrint makes the
     * saved file indented.
     */
    private val json = Json {
        isLenient = true
        prettyPrint = true
    }

    override fun forPlugin(id: PluginId): PluginSettingsStore {
        val pluginDataDirectory = pluginDataDirectoryProvider.forPlugin(id)
        val settingsFile: Path = pluginDataDirectory.resolve("settings.json")

        // A missing file or unreadable content gives an empty object, so the plugin starts with no
        // local settings instead of failing.
        val data = try {
            fileSystem.source(settingsFile).buffer().use {
                json.decodeFromStream<JsonObject>(it.inputStream())
            }
        } catch (e: FileNotFoundException) {
            Logger.info("Settings file for plugin $id doesn't exist")
            JsonObject(emptyMap())
        } catch (e: Exception) {
            Logger.warn(e, "Can't read settings from: $settingsFile")
            JsonObject(emptyMap())
        }

        // Values are flattened to their string content, so {"a": 5} gives "a" to "5";
        // jsonPrimitive throws on an object or array value, and this line is outside the try
        // above.
        val settings = data.entries.associate { it.key to it.value.jsonPrimitive.content }.toMutableMap()

        // A null settings object or no entry for this plugin id gives an empty map.
        val enteprisePluginSettings = runBlocking {
            enterpriseToolboxSettingsStorage.getSettings()?.pluginSettings?.get(id.value).orEmpty()
        }

        val mergedState = mergedState(settings, enteprisePluginSettings)

        // Only the local map is encoded, so enterprise values never reach the file; each change
        // rewrites the whole file.
        return PluginSettingsStoreImpl(mergedState) {
            fileSystem.sink(settingsFile).buffer().use { fileOutputStream ->
                with(json) {
                    encodeToStream(
                        JsonObject(settings.mapValues { JsonPrimitive(it.value) }),
                        fileOutputStream.outputStream()
                    )
                }
            }
        }
    }

    // Live view over the local settings and the enterprise-provided ones; writes go to the local settings only.
    internal fun mergedState(
        state: MutableMap<String, String>,
        enterpriseState: Map<String, ToolboxPluginSettingsPayload>
    ): MutableMap<String, String> = object : MutableMap<String, String> {
        // Builds a fresh snapshot map, so changing the returned set changes neither source.
        override val entries: MutableSet<MutableMap.MutableEntry<String, String>>
            get() = keys.mapNotNull { key -> get(key)?.let { key to it } }.toMap().toMutableMap().entries
        override val keys: MutableSet<String>
            get() = (enterpriseState.keys + state.keys).toMutableSet()
        override val size: Int
            get() = keys.size
        override val values: MutableCollection<String>
            get() = keys.mapNotNull { get(it) }.toMutableList()

        // Enterprise keys survive clear, so isEmpty can still be false afterwards.
        override fun clear() {
            state.clear()
        }

        override fun isEmpty(): Boolean = keys.isEmpty()

        // A key that also has an enterprise entry still resolves to the enterprise value after
        // removal.
        override fun remove(key: String): String? = state.remove(key)

        override fun putAll(from: Map<out String, String>) {
            state.putAll(from)
        }

        // A put on a forced key is stored locally, but get keeps returning the forced value.
        override fun put(key: String, value: String): String? = state.put(key, value)

        // Forced enterprise values win, then local values, then enterprise defaults.
        override fun get(key: String) = enterpriseState[key]?.takeIf { setting -> setting.forced }?.value
            ?: state[key]
            ?: enterpriseState[key]?.value

        // Compares raw stored values, so a local value hidden by a forced one still matches.
        override fun containsValue(value: String): Boolean =
            state.containsValue(value) || enterpriseState.values.map { payload -> payload.value }
                .contains(value)

        override fun containsKey(key: String): Boolean = state.containsKey(key) || enterpriseState.containsKey(key)

    }


    /**
     * Reads pass straight through to state, and each mutator calls onChange once afterwards, even
     * when remove finds no key.
     */
    class PluginSettingsStoreImpl(
        private val state: MutableMap<String, String>,
        private val onChange: () -> Unit
    ) : PluginSettingsStore,
        MutableMap<String, String> by state {
        override fun clear() {
            state.clear()
            onChange()
        }

        override fun put(key: String, value: String): String? =
            state.put(key, value)
                .also { onChange() }

        override fun putAll(from: Map<out String, String>) {
            state.putAll(from)
            onChange()
        }

        override fun remove(key: String): String? =
            state.remove(key)
                .also { onChange() }
    }
}
