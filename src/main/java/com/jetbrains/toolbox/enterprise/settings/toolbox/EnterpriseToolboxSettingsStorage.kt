/*
 * Keeps enterprise Toolbox settings as pretty-printed JSON in one file and reads, writes or
 * deletes that file under a shared mutex. Reads turn a missing or unparseable file into null.
 * Write and delete failures are logged and swallowed, so callers never see an I/O error from them.
 */
package com.jetbrains.toolbox.enterprise.settings.toolbox

import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class EnterpriseToolboxSettingsStorage(
    private val fileSystem: FileSystem,
    private val path: Path
) {

    /**
     * encodeDefaults writes fields that equal their defaults as well, so the file lists every
     * setting.
     */
    private val json = Json {
        encodeDefaults = true
        prettyPrint = true
    }

    /**
     * One mutex for all three operations stops a read from seeing a file that is half written or
     * being deleted.
     */
    private val lock = Mutex()

    suspend fun getSettings(): EnterpriseToolboxSettings? = lock.withLock {
        if (!fileSystem.exists(path)) {
            return@withLock null
        }

        // An unreadable settings file counts as no settings; cancellation is still propagated
        try {
            fileSystem.source(path).buffer().use { source ->
                json.decodeFromBufferedSource<EnterpriseToolboxSettings>(source)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    }

    suspend fun saveSettings(settings: EnterpriseToolboxSettings) {
        lock.withLock {
            runCatching {
                // Parent directories are created first; any failure here, including a path with no
                // parent, ends in the log call below.
                fileSystem.createDirectories(path.parent!!)
                fileSystem.sink(path).buffer().use { sink ->
                    json.encodeToBufferedSink(settings, sink)
                }
            }.onFailure {
                Logger.error(it, "Unable to save TBE settings for Toolbox")
            }
        }
    }

    suspend fun removeSettings() {
        lock.withLock {
            runCatching {
                if (fileSystem.exists(path)) {
                    fileSystem.delete(path)
                }
            }.onFailure {
                Logger.error(it, "Unable to remove TBE settings for Toolbox")
            }
        }
    }
}
