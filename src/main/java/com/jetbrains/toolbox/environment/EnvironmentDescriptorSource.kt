/*
 * Keeps the parsed environment descriptor in a StateFlow, reads the file once at construction and
 * reads it again whenever the watcher reports an event for that path. Readers observe descriptor.
 * It only stays current while some coroutine runs watchEnvironmentFileForChanges, which suspends
 * for as long as it collects events. A missing or unparseable file is published as null rather
 * than thrown.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class EnvironmentDescriptorSource(
    private val environmentFile: Path,
    private val fileSystem: FileSystem
) {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * The first read runs during construction, so json must be declared above this line or it
     * would still be uninitialized when the file is decoded.
     */
    private val _descriptor = MutableStateFlow(readDescriptorFromFile())
    val descriptor: StateFlow<EnvironmentDescriptorDto?> = _descriptor

    suspend fun watchEnvironmentFileForChanges(fileSystemWatcher: FileSystemWatcher) {
        fileSystemWatcher.watch(environmentFile)

        fileSystemWatcher.events
            .filter { it.path == environmentFile }
            .collectLatest {
                Logger.info("Environment file may have changed, reloading")
                _descriptor.value = readDescriptorFromFile()
            }
    }

    private fun readDescriptorFromFile(): EnvironmentDescriptorDto? {
        if (!fileSystem.exists(environmentFile)) {
            return null
        }

        return try {
            Logger.info("Loading environment file '$environmentFile'")
            fileSystem.source(environmentFile).buffer().use {
                json.decodeFromBufferedSource<EnvironmentDescriptorDto?>(it)
            }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to load '$environmentFile'")
            null
        }
    }
}
