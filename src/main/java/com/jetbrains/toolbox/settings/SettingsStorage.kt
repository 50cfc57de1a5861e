package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.log.BootstrapLogger
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Reads and writes the settings file. A missing file gives the defaults; a file that does not parse gives the
 * fallback (the defaults unless one is given) and, unless [readSettings] is read-only, is kept beside it as
 * `.settings.json.broken` so a later save does not lose what the user had.
 */
class SettingsStorage(
    private val pathToSettings: Path,
    private val fileSystem: FileSystem,
    private val logger: BootstrapLogger? = null,
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true; coerceInputValues = true }

    fun readSettings(readOnly: Boolean = true, fallback: SelfSettings = SelfSettings()): SelfSettings {
        if (!fileSystem.exists(pathToSettings)) return SelfSettings()
        return try {
            json.decodeFromString(SelfSettings.serializer(), fileSystem.read(pathToSettings) { readUtf8() })
        } catch (e: Exception) {
            warn(e, "Failed to read settings from $pathToSettings, using the fallback")
            if (!readOnly) runCatching { fileSystem.atomicMove(pathToSettings, brokenCopy()) }
            fallback
        }
    }

    /** Writes through a temporary file, so a crash leaves either the old or the new settings. */
    fun writeSettings(settings: SelfSettings) {
        pathToSettings.parent?.let { fileSystem.createDirectories(it) }
        val temp = pathToSettings.parent!! / (pathToSettings.name + ".tmp")
        fileSystem.write(temp) { writeUtf8(json.encodeToString(SelfSettings.serializer(), settings)) }
        fileSystem.atomicMove(temp, pathToSettings)
    }

    private fun brokenCopy(): Path = pathToSettings.parent!! / (pathToSettings.name + ".broken")

    private fun warn(e: Exception, message: String) {
        if (logger != null) logger.warn(e, message) else Logger.warn(e) { message }
    }
}
