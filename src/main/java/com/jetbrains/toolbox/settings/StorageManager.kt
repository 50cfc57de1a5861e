package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toDeprecatedInstant
import kotlinx.datetime.todayIn
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Keeps [Storage] in `<data>/.storage.json`: read once at start (a missing or unreadable file gives the defaults),
 * written after each change.
 */
class StorageManager(private val path: Path, private val fileSystem: FileSystem, coroutineScope: CoroutineScope) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true }

    val storage: MutableStateFlow<Storage> = MutableStateFlow(read())

    init {
        // StateFlow hands a new collector the current value first, so a change made before it starts is saved too.
        coroutineScope.launch { storage.collect { write(it) } }
    }

    val settings: StateFlow<Storage> get() = storage

    fun update(block: (Storage) -> Storage) = storage.update(block)

    fun setAvailableToolsVisible(visible: Boolean) = update { it.copy(displayAvailableTools = visible) }

    fun setAvailableSubscriptionsVisible(visible: Boolean) = update { it.copy(displayAvailableSubscriptions = visible) }

    /**
     * Records how new a tool is to the user: a tool stays marked for [freshness]'s period after its release ([launched],
     * today when unknown). A stored mark is only replaced by a later stage (Unseen, Revealed, Explored, Installed).
     */
    fun setToolFreshness(toolId: ToolId, launched: LocalDate?, freshness: Freshness) = update { storage ->
        val current = storage.toolFreshness[toolId]
        if (current != null && !current.canBeUpgradedTo(freshness)) return@update storage
        val start = launched ?: Clock.System.todayIn(TimeZone.UTC)
        val until = start.plus(freshness.days).atStartOfDayIn(TimeZone.UTC)
        storage.copy(toolFreshness = storage.toolFreshness + (toolId to FreshnessPeriod(freshness, until.toDeprecatedInstant())))
    }

    private fun read(): Storage = try {
        if (fileSystem.exists(path)) json.decodeFromString(Storage.serializer(), fileSystem.read(path) { readUtf8() }) else Storage()
    } catch (e: Exception) {
        Logger.warn(e) { "Failed to read $path, starting from defaults" }
        Storage()
    }

    private fun write(storage: Storage) {
        try {
            path.parent?.let { fileSystem.createDirectories(it) }
            val temp = path.parent!! / (path.name + ".tmp")
            fileSystem.write(temp) { writeUtf8(json.encodeToString(Storage.serializer(), storage)) }
            fileSystem.atomicMove(temp, path)
        } catch (e: Exception) {
            Logger.error(e) { "Failed to write $path" }
        }
    }
}
