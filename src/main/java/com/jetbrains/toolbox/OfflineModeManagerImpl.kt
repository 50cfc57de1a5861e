/*
 * Keeps the offline-mode settings read from a JSON file and asks for an applications list refresh
 * when their feed files change. At construction the file is read once into initialState, which
 * seeds a StateFlow. When offline mode is on, that flow re-reads the file on each watcher event
 * for its path. A coroutine started in init watches the feed files and schedules a refresh for
 * each value except a first one equal to initialState's. With offline mode off, every load gives
 * null and the state stays null.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger

internal class OfflineModeManagerImpl(
    private val offlineMode: Boolean,
    internal val offlineModeDataFile: Path,
    applicationsRefresher: ApplicationsRefresher,
    private val fileSystemWatcher: FileSystemWatcher,
    private val fileSystem: FileSystem,
    scope: CoroutineScope,
) : OfflineModeManager {

    override val isOfflineMode: Boolean
        get() = offlineMode

    private val json = Json.Default

    /**
     * Must be declared before state, because initializers run in order and state uses this as its
     * starting value.
     */
    internal val initialState = loadOfflineModeData()

    override val state: StateFlow<OfflineModeData?> =
        getOfflineModeDataUpdateFlow()
            .stateIn(scope, SharingStarted.Eagerly, initialState)

    init {
        scope.launch {
            // Schedule applications list refresh when the offline-mode feed files change
            var initialStateAlreadySkipped = false
            // The first collected value is the StateFlow's current value, which normally equals
            // initialState, so it is dropped once to avoid a refresh at startup; if the file
            // changed before collection began, that differing first value still triggers a
            // refresh.
            state.map { it?.feedFiles }
                .collect {
                    if (!initialStateAlreadySkipped) {
                        initialStateAlreadySkipped = true
                        if (it == initialState?.feedFiles) return@collect // skip the initial state
                    }
                    Logger.debug("Offline feed files config changed. Scheduling application refresh")
                    applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
                }
        }
    }

    private fun getOfflineModeDataUpdateFlow(): Flow<OfflineModeData?> = when {
        !offlineMode -> flowOf(null)
        else -> flow {
            // The same array goes to watch and stopWatching, so the registration is undone when
            // the eagerly shared collection ends with scope.
            val watch = arrayOf(offlineModeDataFile)
            try {
                fileSystemWatcher.watch(*watch)
                // Each matching event re-reads the whole file, so a deleted or malformed file
                // emits null.
                fileSystemWatcher.events
                    .filter { it.file == offlineModeDataFile }
                    .collect { emit(loadOfflineModeData()) }
            } finally {
                fileSystemWatcher.stopWatching(*watch)
            }
        }
    }

    /**
     * Returns null when offline mode is off, the file is missing, its JSON does not fit
     * OfflineModeDataDto, or reading fails.
     */
    internal fun loadOfflineModeData(): OfflineModeData? {
        if (!offlineMode) return null
        Logger.info("Loading offline-mode config file at $offlineModeDataFile")
        return when {
            !fileSystem.exists(offlineModeDataFile) -> {
                Logger.info("No offline-mode config file at $offlineModeDataFile")
                null
            }
            else -> try {
                // use closes the source even when decoding throws.
                val dto = fileSystem.source(offlineModeDataFile).buffer()
                    .use { json.decodeFromBufferedSource<OfflineModeDataDto>(it) }
                OfflineModeData(dto.feedFiles.map { it.toPath() })
            } catch (e: kotlinx.serialization.SerializationException) {
                Logger.warn(e, "Offline-mode config file has improper format ($offlineModeDataFile)")
                null
            } catch (e: IOException) {
                Logger.warn(e, "Failed to read offline-mode config file at $offlineModeDataFile")
                null
            }
        }
    }
}
