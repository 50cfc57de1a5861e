/*
 * Holds a value of type T in a MutableStateFlow backed by a JSON file at path. The file is read
 * once on construction, and defaultValue is used when the file is missing or cannot be decoded. A
 * coroutine then writes every new value back through saveToFile. A value equal to defaultValue
 * deletes the file instead of being written.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

internal class CacheManagerImpl<T : Any>(
    private val path: Path,
    private val serializer: KSerializer<T>,
    private val fileSystem: FileSystem,
    private val defaultValue: T,
    imageCache: ImageCache,
    coroutineScope: CoroutineScope
) : CacheManager<T> {
    /**
     * Declared before cache because cache's initializer calls loadCache, which needs parser to be
     * set already.
     */
    private val parser = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        isLenient = true
        prettyPrint = true
        allowStructuredMapKeys = true
    }
    override val cache: MutableStateFlow<T> =
        MutableStateFlow(loadCache() ?: defaultValue)

    init {
        // Persist every change of the cached value
        coroutineScope.launch {
            // A new collector first receives the current value, so the loaded value is rewritten
            // at start; a value equal to the current one is not emitted again.
            cache.collectLatest { saveToFile(it) }
        }
    }

    private fun loadCache(): T? {
        if (!fileSystem.exists(path)) {
            return null
        }
        // Malformed JSON and read failures both yield null, so the constructor falls back to
        // defaultValue.
        return try {
            fileSystem.source(path).buffer().use {
                parser.decodeFromBufferedSource(serializer, it)
                    .also { Logger.info("Retrieved from file: $path") }
            }
        } catch (exception: SerializationException) {
            Logger.warn("Could not decode cache from '${path}', reason: ${exception.message}")
            null
        } catch (exception: Exception) {
            Logger.warn(exception, "Could not read cache from '${path}'")
            null
        }
    }

    internal fun saveToFile(value: T) {
        // Uses equals, so a structurally equal value counts as the default and removes the file.
        if (value != defaultValue) {
            try {
                if (!fileSystem.exists(path)) {
                    // Directories are created only when the file is absent; mustCreate = false
                    // lets the sink overwrite an existing file.
                    path.parent?.let { fileSystem.createDirectories(it) }
                }
                fileSystem.sink(path, mustCreate = false).buffer().use {
                    parser.encodeToBufferedSink(serializer, value, it)
                }
                Logger.debug("Saved cache to '${path}'")
            } catch (exception: Exception) {
                Logger.warn(exception, "Could not write cache to '${path}'")
            }
        } else {
            try {
                if (fileSystem.exists(path)) {
                    fileSystem.delete(path)
                    Logger.info("Successfully removed the file under $path path")
                } else {
                    Logger.info("There is no file under $path to remove")
                }
            } catch (exception: Exception) {
                Logger.error(exception, "Unable to remove the file under $path path")
            }

        }
    }

    override fun reset() {
        // The collector then deletes the file, unless the value already equalled the default.
        cache.value = defaultValue
    }
}
