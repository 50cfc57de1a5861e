/*
 * Launches the daemon as a separate process and reports each attempt to the events reporters.
 * start tells every reporter the required version. On an IO scope it then tries the launch sources
 * in enum order, CURRENT_INSTALLED before BUNDLED, and stops at the first success; the bundled
 * source first extracts the daemon into the install directory. After a success the state is
 * Connected until the process exits or close is called.
 */
package com.jetbrains.app.daemon.client

import com.jetbrains.app.daemon.shared.DaemonPaths
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/** The daemon version this client is made for. */
internal const val REQUIRED_DAEMON_VERSION = "3.6.1.85592"

/**
 * Launches the daemon as its own process: first the installed executable, then the one extracted from the
 * distribution. The client counts as connected while the launched process runs.
 */
internal class DaemonClientImpl(
    private val debuggerAttachAllowed: Boolean,
    private val eventsReporters: List<DaemonEventsReporter>,
    private val extractor: DaemonExtractor,
    private val executable: Path = DaemonPaths.executable,
    private val installDirectory: Path = DaemonPaths.installDirectory,
) : DaemonClient {
    /**
     * close cancels this scope, which stops both the launch loop and the wait in watch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val state = MutableStateFlow<DaemonConnectionState>(DaemonConnectionState.Disconnected)
    override val connectionState: StateFlow<DaemonConnectionState> = state

    @Volatile
    private var process: Process? = null
    /**
     * Null before a successful launch and after the process has exited.
     */
    override val daemonPid: Long? get() = process?.takeIf { it.isAlive }?.pid()

    fun start() {
        eventsReporters.forEach { it.onDaemonClientStarted(REQUIRED_DAEMON_VERSION) }
        scope.launch {
            var totalAttempts = 0
            // totalAttempts grows across sources, so an installed failure followed by a bundled
            // success is reported with 1 and then 2.
            for (source in DaemonEventsReporter.LaunchSource.entries) {
                totalAttempts++
                val started = TimeSource.Monotonic.markNow()
                val result = launch(source)
                eventsReporters.forEach { it.reportLaunchAttempt(source, result, totalAttempts, 1, started.elapsedNow()) }
                if (result is DaemonLaunchResult.Success) {
                    // launch sets process on success, so the elvis return only ends the coroutine
                    // if it was never set.
                    watch(process ?: return@launch)
                    return@launch
                }
            }
        }
    }

    private suspend fun launch(source: DaemonEventsReporter.LaunchSource): DaemonLaunchResult = try {
        // A failed extraction is caught below and reported as an Exception result, and the loop
        // ends without a running daemon.
        if (source == DaemonEventsReporter.LaunchSource.BUNDLED) extractor.extractTo(installDirectory)
        check(Files.isExecutable(executable)) { "No daemon executable at $executable" }
        val command = listOf(executable.toString())
        Logger.debug { "Launching the daemon ($source): $command, debugger attach allowed: $debuggerAttachAllowed" }
        val launched = ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // A daemon that cannot start exits at once; one that is still running after a moment is taken as started.
        delay(LAUNCH_GRACE)
        if (launched.isAlive) {
            process = launched
            DaemonLaunchResult.Success
        } else {
            // The process has already ended here, so exitValue returns its code without throwing.
            DaemonLaunchResult.Failure(ExitCode(launched.exitValue()))
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Throwable) {
        Logger.debug(e) { "The daemon could not be launched ($source)" }
        DaemonLaunchResult.Exception(e)
    }

    private suspend fun watch(launched: Process) {
        // The version stays null because the daemon is never asked for it.
        state.value = DaemonConnectionState.Connected(null)
        launched.onExit().await()
        state.value = DaemonConnectionState.Disconnected
    }

    override fun close() {
        scope.cancel()
        // Set here because cancelling the scope interrupts watch before it can set Disconnected
        // itself.
        state.value = DaemonConnectionState.Disconnected
    }

    private companion object {
        val LAUNCH_GRACE = 1.seconds
    }
}
