package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.core.PluginSecretStore
import com.jetbrains.toolbox.api.core.PluginSecretStoreSuspending
import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.platform.tools.PluginId
import okio.FileSystem
import okio.Path

/** The folder where one provider plugin keeps its files. */
interface PluginDataDirectoryProvider {
    fun forPlugin(id: PluginId): Path
}

/** One folder per plugin under [baseDirectory], made on first request. */
class PluginDataDirectoryProviderImpl(
    private val fileSystem: FileSystem,
    private val baseDirectory: Path,
) : PluginDataDirectoryProvider {
    override fun forPlugin(id: PluginId): Path = baseDirectory.resolve(id.value).also { fileSystem.createDirectories(it) }
}

/** A plugin's settings, its own merged with those the organisation sets. */
interface PluginsSettingsProvider {
    fun forPlugin(id: PluginId): PluginSettingsStore
}

/** A plugin's secrets in the system keychain. */
interface PluginSecretStoreProvider {
    @Deprecated("Blocks on the keychain; use forPluginSuspending")
    fun forPlugin(id: String): PluginSecretStore

    fun forPluginSuspending(id: String): PluginSecretStoreSuspending
}
