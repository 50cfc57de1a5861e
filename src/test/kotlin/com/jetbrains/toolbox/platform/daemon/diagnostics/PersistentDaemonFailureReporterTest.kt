/*
 * Starts a daemon client in a temporary directory with a stub extractor, then checks how
 * PersistentDaemonFailureReporter classifies what goes wrong. The extractor either writes a shell
 * script as the daemon executable or throws, and that choice decides whether any launch attempt
 * can succeed. Each test reads the failure kind and the number of failed attempts from the first
 * Failure event the reporter emits.
 */
package com.jetbrains.toolbox.platform.daemon.diagnostics

import com.jetbrains.app.daemon.client.DaemonClientImpl
import com.jetbrains.app.daemon.client.DaemonExtractor
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class PersistentDaemonFailureReporterTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Returns the reporter's first event and asserts that it is a Failure. If no event arrives
     * within 10 seconds, the test fails. The client is closed by use when the block ends.
     */
    private fun failureOf(script: String?): DaemonFailureEvent.Failure = runBlocking {
        val executable = dir.resolve("bin/daemon")
        val extractor = object : DaemonExtractor {
            override suspend fun extractTo(target: Path) {
                target.createDirectories()
                // With a null script, extraction throws, so no attempt has an executable to run.
                executable.writeText(script ?: error("no archive"))
                executable.toFile().setExecutable(true)
            }
        }
        val reporter = PersistentDaemonFailureReporter()
        DaemonClientImpl(false, listOf(reporter), extractor, executable, dir.resolve("bin")).use { client ->
            client.start()
            withTimeout(10_000) { assertIs<DaemonFailureEvent.Failure>(reporter.events.first()) }
        }
    }

    @Test
    fun `a daemon that no source can start is a persistent failure listing every attempt`() {
        val diagnostics = failureOf(null).diagnostics
        assertEquals(DaemonFailureKind.PERSISTENT, diagnostics.kind)
        assertEquals(2, diagnostics.failedAttempts.size)
    }

    @Test
    fun `a daemon that starts from the bundled copy after the installed one failed is a temporary failure`() {
        // This script only sleeps, so after the one failed attempt a run succeeds and the failure
        // is reported as temporary.
        val diagnostics = failureOf("#!/bin/sh\nsleep 5\n").diagnostics
        assertEquals(DaemonFailureKind.TEMPORARY, diagnostics.kind)
        assertEquals(1, diagnostics.failedAttempts.size)
    }
}
