/*
 * Keeps a JSON map from connection string to endpoint under one settings key. add and remove each
 * read the whole map, change one entry and write the full map back, so adding an existing string
 * replaces its endpoint.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** The connection strings the user entered, with the endpoints they gave, kept in the plugin's settings. */
class SshConnectionStringCache(private val settingsStore: PluginSettingsStore, private val json: Json) {
  private val serializer = MapSerializer(String.serializer(), Endpoint.serializer())

  /**
   * A missing or undecodable setting yields an empty map, so an unreadable stored value is
   * overwritten by the next add or remove.
   */
  fun entries(): Map<String, Endpoint> =
    settingsStore[SETTING]?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }.orEmpty()

  fun add(connectionString: String, endpoint: Endpoint) = store(entries() + (connectionString to endpoint))

  fun remove(connectionString: String) = store(entries() - connectionString)

  private fun store(entries: Map<String, Endpoint>) {
    settingsStore[SETTING] = json.encodeToString(serializer, entries)
  }

  private companion object {
    const val SETTING = "connectionStringCache"
  }
}
