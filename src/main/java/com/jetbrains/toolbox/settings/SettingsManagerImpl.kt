/*
 * Holds the settings in a StateFlow loaded at construction, applies each change under one lock and
 * saves it, and can reload the file into the same flow under that lock. Watching does nothing
 * unless both a path and a scope were given.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import okio.Path
import org.tinylog.kotlin.Logger

/** Keeps the settings in memory and writes each change to [storage] at once. */
class SettingsManagerImpl(
    private val storage: SettingsStorage,
    private val pathToSettings: Path? = null,
    private val coroutineScope: CoroutineScope? = null,
) : SettingsManager {
    private val _settings = MutableStateFlow(storage.readSettings(readOnly = false))

    override val settings: StateFlow<SelfSettings> = _settings.asStateFlow()

    private val lock = Any()

    override fun updateSettings(transform: (SelfSettings) -> SelfSettings) {
        synchronized(lock) {
            val old = _settings.value
            val new = transform(old)
            // A result equal to the current settings skips the write.
            if (new == old) return
            // Set before saving, so a failed write leaves memory ahead of the file.
            _settings.value = new
            try {
                storage.writeSettings(new)
            } catch (e: Exception) {
                Logger.error(e) { "Failed to save settings" }
            }
        }
    }

    /** Re-reads the settings file when something else (the user, an editor) changes it. */
    fun watchSettingsFileForChanges(fileSystemWatcher: FileSystemWatcher) {
        val path = pathToSettings ?: return
        val scope = coroutineScope ?: return
        fileSystemWatcher.watch(path)
        scope.launch {
            fileSystemWatcher.events.filter { it.path == path && it.type != FileSystemWatcher.EventType.DELETE }.collect {
                // Read outside the lock; a file that fails to parse keeps the current settings
                // instead of the defaults.
                val fromDisk = storage.readSettings(readOnly = true, fallback = _settings.value)
                // Our own writes also raise events, but setting an equal value does not re-emit
                // from a StateFlow.
                synchronized(lock) { _settings.value = fromDisk }
            }
        }
    }
}
