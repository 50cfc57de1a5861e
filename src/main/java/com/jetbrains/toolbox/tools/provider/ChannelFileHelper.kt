package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.PreinstalledChannel
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/** Keeps each installed tool's channel in a file of its own, `<channel id>.json`. */
interface ChannelFileHelper {
    suspend fun readAll(): Map<ChannelId, ToolInstance>

    /** Deletes the files of every channel not in [channelIds]. */
    suspend fun retain(channelIds: Set<ChannelId>)

    suspend fun write(channelId: ChannelId, toolInstance: ToolInstance)

    /** Deletes the channel's file. */
    suspend fun remove(channelId: ChannelId)
}

/** The channels of tools put in place before the program first ran, one `<channel id>.json` file each. */
interface PreinstalledChannelFileHelper {
    fun getAll(): Map<ChannelId, PreinstalledChannel>
}

private const val CHANNEL_FILE_EXTENSION = ".json"

private fun <T> FileSystem.readChannelFiles(directory: Path, json: Json, serializer: KSerializer<T>): Map<ChannelId, T> {
    if (!exists(directory)) return emptyMap()
    return list(directory)
        .filter { it.name.endsWith(CHANNEL_FILE_EXTENSION) }
        .mapNotNull { file ->
            try {
                ChannelId(file.name.removeSuffix(CHANNEL_FILE_EXTENSION)) to json.decodeFromString(serializer, read(file) { readUtf8() })
            } catch (e: Exception) {
                // One unreadable file costs only its own channel.
                Logger.warn(e) { "Can't read channel file $file" }
                null
            }
        }.toMap()
}

class ChannelFileHelperImpl(
    private val channelDirectory: Path,
    serializersModule: SerializersModule,
    private val fs: FileSystem,
) : ChannelFileHelper {
    private val json = Json {
        this.serializersModule = serializersModule
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    // One write at a time: two writes of one channel would share its temporary file.
    private val writing = Mutex()

    override suspend fun readAll(): Map<ChannelId, ToolInstance> = withContext(Dispatchers.IO) {
        fs.readChannelFiles(channelDirectory, json, ToolInstance.serializer())
    }

    override suspend fun retain(channelIds: Set<ChannelId>) = withContext(Dispatchers.IO) {
        if (!fs.exists(channelDirectory)) return@withContext
        fs.list(channelDirectory)
            .filter { it.name.endsWith(CHANNEL_FILE_EXTENSION) && ChannelId(it.name.removeSuffix(CHANNEL_FILE_EXTENSION)) !in channelIds }
            .forEach { fs.delete(it) }
    }

    override suspend fun write(channelId: ChannelId, toolInstance: ToolInstance) = writing.withLock { withContext(Dispatchers.IO) {
        fs.createDirectories(channelDirectory)
        val target = channelDirectory.resolve("$channelId$CHANNEL_FILE_EXTENSION")
        // Written beside the target first, so a crash never leaves half a file under the channel's name.
        val temporary = channelDirectory.resolve("$channelId$CHANNEL_FILE_EXTENSION.tmp")
        fs.write(temporary) { writeUtf8(json.encodeToString(ToolInstance.serializer(), toolInstance)) }
        fs.atomicMove(temporary, target)
    } }

    override suspend fun remove(channelId: ChannelId) = withContext(Dispatchers.IO) {
        fs.delete(channelDirectory.resolve("$channelId$CHANNEL_FILE_EXTENSION"))
    }
}

class PreinstalledChannelFileHelperImpl(
    private val preinstalledChannelDirectory: Path,
    private val fs: FileSystem,
) : PreinstalledChannelFileHelper {
    private val json = Json { ignoreUnknownKeys = true }

    override fun getAll(): Map<ChannelId, PreinstalledChannel> =
        fs.readChannelFiles(preinstalledChannelDirectory, json, PreinstalledChannel.serializer())
}
