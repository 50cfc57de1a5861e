package com.jetbrains.toolbox.common.io

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filter
import okio.Path

/**
 * Reports changes to watched files. A file is watched through its parent directory, so [events] may also carry other
 * files of that directory: callers filter by path.
 */
interface FileSystemWatcher {
    val events: SharedFlow<Event>

    fun watch(vararg paths: Path)

    fun stopWatching(vararg paths: Path)

    /** The events of the given files only. */
    fun changesIn(vararg paths: Path): Flow<Event> = events.filter { it.path in paths }

    enum class EventType { CREATE, CHANGE, DELETE, DIRTY }

    data class Event(val type: EventType, val path: Path) {
        val file: Path get() = path
    }
}
