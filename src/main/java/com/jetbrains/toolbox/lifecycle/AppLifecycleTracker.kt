package com.jetbrains.toolbox.lifecycle

import com.jetbrains.rhizomedb.ChangeScope
import java.util.UUID
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.annotations.ApiStatus

/**
 * Interface to manage ui and lifetime events.
 */
interface AppLifecycleTracker {

    /**
     * If the general UI (such as system tray icon, main window, etc) is allowed to render.
     */
    val allowGeneralUi: StateFlow<Boolean>

    /**
     * Returns true if the app can start with a UI (e.g. system tray icon, main window)
     * or false if the app should keep running in background without any UI.
     */
    suspend fun uiLaunch(): Boolean

    /**
     * Puts the app to background while returning a result to a cli command that was invoked.
     * The [reason] should indicate the origin of the request (e.g. "cli_traffic_hint").
     */
    fun uiExitRequest(reason: String)

    /**
     * Registers a [ProcessHandle] to listen for its termination. When the OS detects that the process exits,
     * it indicates to the app that UI can be allowed.
     */
    fun registerProcessHandle(handle: ProcessHandle)

    /**
     * Takes a process id as Long, the same type ProcessHandle.pid() returns.
     */
    suspend fun ideDiscoveryConnection(pid: Long): UUID

    /**
     * Remove any lifetime / ui / startup constraints that the tracker is aware of.
     * We should only call this function after we are done doing any work that is important
     * and can only be done when the tracker is aware of those things.
     */
    fun markStartupComplete(updateAvailable: Boolean)

    /**
     * Temporarily suspends the UI mode for the given [timeout].
     */
    @ApiStatus.Internal
    fun temporarySuspendUiMode(timeout: Duration)

    /**
     * Runs [block] as a named activity.
     */
    suspend fun <T> withActivity(
        name: String,
        debounce: Boolean = false,
        block: suspend CoroutineScope.() -> T,
    ): T

    /**
     * Returns a list of all the current registered lifetime items.
     */
    @get:ApiStatus.Internal
    val currentLifetimeItems: List<String>

    /**
     * Mark if a UI to daemon transition is allowed by the user in settings.
     */
    @get:ApiStatus.Internal
    val allowUiToDaemonTransition: Boolean

    /**
     * Declared as an extension on ChangeScope, so callers must already be inside a change. This
     * matches the context-bound setter on AppLifecycleSettingsEntity, which needs a ChangeScope to
     * create or update the stored settings.
     */
    @ApiStatus.Internal
    fun ChangeScope.setAllowUiToDaemonTransition(allowUiToDaemonTransition: Boolean)
}
