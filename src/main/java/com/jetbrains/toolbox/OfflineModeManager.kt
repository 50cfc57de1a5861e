package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Offline mode (`--offline-mode`): the tool list comes from local feed files that `<data>/offline_config.json` names,
 * not from the servers.
 */
interface OfflineModeManager {
    val isOfflineMode: Boolean

    /** The config's feed files while offline mode is on; null when it is off or the config is missing or broken. */
    val state: StateFlow<OfflineModeData?>
}

data class OfflineModeData(val feedFiles: List<Path>)

/** offline_config.json as written: `{"feed_files": ["/path/to/a.feed", ...]}`. */
@Serializable
internal data class OfflineModeDataDto(@SerialName("feed_files") val feedFiles: List<String> = emptyList())
