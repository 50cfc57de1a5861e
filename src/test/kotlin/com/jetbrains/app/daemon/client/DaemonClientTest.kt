/*
 * Checks how DaemonClientImpl launches its daemon: it tries the installed executable first, and if
 * that launch does not succeed it runs the extractor and launches the bundled copy. Each attempt
 * reaches the Recorder as a pair of launch source and result. The first test expects the bundled
 * launch to connect and then expects a disconnect once the process is killed. The second test
 * expects both launches to fail and the state to stay Disconnected.
 */
package com.jetbrains.app.daemon.client

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class DaemonClientTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Collects every reported launch attempt in order and ignores the other callbacks. The list is
     * changed under a lock because the test thread reads it while the client reports.
     */
    private class Recorder : DaemonEventsReporter {
        val attempts = mutableListOf<Pair<DaemonEventsReporter.LaunchSource, DaemonLaunchResult>>()
        override fun onDaemonClientStarted(requiredVersion: String) {}
        override fun reportLaunchAttempt(
            source: DaemonEventsReporter.LaunchSource, launchResult: DaemonLaunchResult,
            totalAttempts: Int, consecutiveAttempt: Int, duration: Duration,
        ) { synchronized(attempts) { attempts += source to launchResult } }
        override fun reportDaemonUnresponsiveAfterLaunch(source: DaemonEventsReporter.LaunchSource, totalAttempts: Int, consecutiveAttempt: Int) {}
    }

    @Test
    fun `the bundled daemon is extracted and launched when none is installed`() = runBlocking<Unit> {
        val recorder = Recorder()
        val executable = dir.resolve("bin/daemon")
        val extractor = object : DaemonExtractor {
            // Creates the install directory and writes a script that sleeps for 30 seconds, so the
            // bundled daemon stays alive long enough to be seen as connected.
            override suspend fun extractTo(target: Path) {
                target.createDirectories()
                executable.writeText("#!/bin/sh\nsleep 30\n")
                executable.toFile().setExecutable(true)
            }
        }
        DaemonClientImpl(false, listOf(recorder), extractor, executable, dir.resolve("bin")).use { client ->
            client.start()
            withTimeout(10_000) { client.connectionState.first { it is DaemonConnectionState.Connected } }
            assertEquals(
                listOf(DaemonEventsReporter.LaunchSource.CURRENT_INSTALLED, DaemonEventsReporter.LaunchSource.BUNDLED),
                recorder.attempts.map { it.first },
            )
            // No executable existed before extraction, so the installed launch ends in an
            // exception and not in an exit code.
            assertIs<DaemonLaunchResult.Exception>(recorder.attempts[0].second)
            assertEquals(DaemonLaunchResult.Success, recorder.attempts[1].second)
            // daemonPid is expected to be set once connected; destroying that process must drive
            // the state back to Disconnected.
            ProcessHandle.of(client.daemonPid!!).ifPresent { it.destroy() }
            withTimeout(10_000) { client.connectionState.first { it == DaemonConnectionState.Disconnected } }
        }
    }

    @Test
    fun `a daemon that exits at once is a failed launch with its exit code`() = runBlocking<Unit> {
        val recorder = Recorder()
        val executable = dir.resolve("bin/daemon")
        dir.resolve("bin").createDirectories()
        executable.writeText("#!/bin/sh\nexit 3\n")
        executable.toFile().setExecutable(true)
        val failingExtractor = object : DaemonExtractor {
            // Throws on every call, so the fallback to the bundled daemon can never succeed.
            override suspend fun extractTo(target: Path) = error("no archive")
        }
        DaemonClientImpl(false, listOf(recorder), failingExtractor, executable, dir.resolve("bin")).use { client ->
            client.start()
            // Polls every 50 ms until both attempts are recorded, reading the size under the same
            // lock the Recorder uses.
            withTimeout(10_000) { while (synchronized(recorder.attempts) { recorder.attempts.size } < 2) kotlinx.coroutines.delay(50) }
            assertEquals(DaemonLaunchResult.Failure(ExitCode(3)), recorder.attempts[0].second)
            assertIs<DaemonLaunchResult.Exception>(recorder.attempts[1].second)
            assertEquals(DaemonConnectionState.Disconnected, client.connectionState.value)
        }
    }
}
