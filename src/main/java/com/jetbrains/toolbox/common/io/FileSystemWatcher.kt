package com.jetbrains.toolbox.common.io

import kotlinx.coroutines.flow.SharedFlow
import okio.Path

/**
 * Reports changes to watched files. A file is watched through its parent directory, so [events] may also carry other
 * files of that directory: callers filter by path.
 */
interface FileSystemWatcher {
    val events: SharedFlow<Event>

    fun watch(vararg paths: Path)

    fun stopWatching(vararg paths: Path)

    enum class EventType { CREATE, CHANGE, DELETE, DIRTY }

    data class Event(val type: EventType, val path: Path) {
        val file: Path get() = path
    }
}
