/*
 * Holds application state as JSON in one file, read once at construction. The file is deleted
 * right after it is read, whether or not it decoded. The state is exposed as a MutableStateFlow,
 * and a coroutine in the given scope writes the full current value back on each emission. Because
 * a StateFlow delivers its current value on collect, the deleted file is rewritten soon after
 * startup.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.interop.Win32Integration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class ApplicationStateManagerImpl(
    private val stateFile: Path,
    private val fileSystem: FileSystem,
    coroutineScope: CoroutineScope
) : ApplicationStateManager {

    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
    }

    /**
     * This runs during construction, so json must be declared above it. A missing file, a JSON
     * null or a decode failure falls back to a default ApplicationState.
     */
    private val currentState = MutableStateFlow(loadState() ?: ApplicationState())

    override val state: MutableStateFlow<ApplicationState> = currentState

    init {
        coroutineScope.launch {
            // Persist every state change
            currentState.collect { saveState() }
        }
    }

    private fun loadState(): ApplicationState? {
        if (!fileSystem.exists(stateFile)) return null

        return try {
            fileSystem.source(stateFile).buffer().use {
                // Decoding into a nullable type lets a literal JSON null yield null instead of
                // throwing.
                json.decodeFromBufferedSource<ApplicationState?>(it)
            }
        } catch (ex: Throwable) {
            Logger.error(ex, "Failed to deserialize application state")
            null
        } finally {
            // The state file is consumed once read, whether it could be decoded or not
            try {
                fileSystem.delete(stateFile)
            } catch (ex: CancellationException) {
                // Cancellation is passed on, while any other delete failure is ignored.
                throw ex
            } catch (ignored: Throwable) {
            }
        }
    }

    override fun updateState(transform: ApplicationState.() -> ApplicationState) {
        // update may run transform more than once when writes race, so transform should not have
        // side effects.
        currentState.update(transform)
    }

    internal fun saveState() {
        if (Os.isWindows && fileSystem.exists(stateFile)) {
            Win32Integration.setFileAttributesNormal(stateFile.toFile())
        }

        // parent is null for a path with no parent, in which case no directory is created.
        stateFile.parent?.let(fileSystem::createDirectories)
        // This writes the value current at the time of writing, which may be newer than the
        // emission that triggered it.
        fileSystem
            .sink(stateFile, mustCreate = false)
            .buffer()
            .use { json.encodeToBufferedSink(currentState.value, it) }
    }
}
