/*
 * Stores cached environment records as one pretty-printed JSON array in a single file and reads
 * them back keyed by provider and environment id. Errors while reading or writing the file are
 * logged instead of thrown, so a corrupt or unreadable file loads as an empty map.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.project.model.CachedEnvironmentDto
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class RemoteProjectCache(val file: Path, val fileSystem: FileSystem) {
    /**
     * Lenient settings let older or hand-edited files still parse: unknown keys are ignored and
     * invalid values fall back to defaults.
     */
    private val parser = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        coerceInputValues = true
        explicitNulls = false
        isLenient = true
        prettyPrint = true
    }

    fun load(): Map<DevEnvironmentId, CachedEnvironmentDto> {
        if (!fileSystem.exists(file)) {
            return emptyMap()
        }
        return try {
            val dtos = fileSystem.source(file).buffer().use { source ->
                parser.decodeFromBufferedSource(ListSerializer(CachedEnvironmentDto.serializer()), source)
            }
            // Keys are rebuilt from each record's own ids; duplicate ids keep the last record.
            dtos.associateBy { DevEnvironmentId(DevEnvironmentProviderId(it.providerId), it.environmentId) }
        } catch (ex: Exception) {
            Logger.error(ex, "Failed to deserialize project list from file '$file'")
            emptyMap()
        }
    }

    fun save(state: Map<DevEnvironmentId, CachedEnvironmentDto>) {
        // Directory creation sits outside the try, so a failure there reaches the caller.
        file.parent?.let(fileSystem::createDirectories)
        try {
            fileSystem.sink(file).buffer().use { sink ->
                parser.encodeToBufferedSink(state.values, sink)
            }
        } catch (ex: Exception) {
            Logger.error(ex, "Failed to serialize project list to file '$file'")
        }
    }
}
