package com.jetbrains.toolbox.api.core

/** A plugin's own settings: string keys and values, kept by the program between runs. */
interface PluginSettingsStore : MutableMap<String, String> {
    /** Writes pending changes out; a store that writes each change at once has nothing left to do. */
    fun sync() {}
}

/** A plugin's secrets, kept in the system keychain. */
interface PluginSecretStore {
    operator fun get(key: String): String?
    operator fun set(key: String, value: String)
    fun clear(key: String)
}

/** The same secrets as [PluginSecretStore], for callers in coroutines. */
interface PluginSecretStoreSuspending {
    suspend fun get(key: String): String?
    suspend fun set(key: String, value: String)
    suspend fun clear(key: String)
}
