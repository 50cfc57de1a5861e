/*
 * Exercises single-instance start-up. A main instance listens on a socket path under a temp
 * directory, and its application records each forwarded command line and answers with a fixed
 * result. A secondary instance from the same factory then sends to it. Further cases show that a
 * live main instance keeps the socket, that a leftover socket file with no listener is taken over,
 * and that the start semaphore admits one holder at a time. All instances run in this JVM and use
 * its pid.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.ApplicationStartInfo
import com.jetbrains.toolbox.ApplicationStartType
import com.jetbrains.toolbox.CommandLineResult
import com.jetbrains.toolbox.ToolboxApplication
import com.jetbrains.toolbox.log.BootstrapLogger
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir
import org.koin.dsl.koinApplication
import org.tinylog.Level
import org.tinylog.writers.Writer

class IpcTest {
    /**
     * Minimal start info; only the arguments differ between uses.
     */
    private class Args(override val arguments: Array<String>) : ApplicationStartInfo {
        override val isTrace = false
        override val type = ApplicationStartType.APP
    }

    /**
     * Expects no writers, and its tinylog setup throws, so any path in these tests that tries to
     * configure logging fails.
     */
    private val logger = object : BootstrapLogger(Args(emptyArray())) {
        override fun getExpectedWriters(): List<Class<out Writer>> = emptyList()
        override fun configureTinyLog(appFlavor: AppFlavor): okio.Path = throw IllegalStateException("not started in tests")
    }

    /**
     * The pid of the test JVM; it is given to each factory and expected back from
     * getMainInstancePid.
     */
    private val pid = ProcessHandle.current().pid()

    /** A main instance that records what it is sent and answers with code 7. */
    private fun startMain(factory: IpcInstanceFactory, received: MutableList<List<String>>) = runBlocking {
        // The later sends in these tests depend on this main instance still answering after
        // startMain has returned.
        factory.main().startIpc(object : ToolboxApplication {
            // An empty Koin container; the handler below never uses it.
            override val koin = koinApplication { }.koin

            override fun handleMessageFromSecondInstance(isAgent: Boolean, args: Array<out String>): CommandLineResult {
                received += args.toList()
                return CommandLineResult(7, "out", "err")
            }
        })
    }

    @Test
    fun `a second instance forwards its command line and gets the main instance's answer`(@TempDir dir: Path) {
        // The main and secondary instances meet through the socket path held by this one factory.
        val factory = IpcInstanceFactory(logger, pid, dir.resolve("ipc").toOkioPath())
        val received = mutableListOf<List<String>>()
        startMain(factory, received)

        val result = runBlocking { factory.secondary().sendToMain(false, Args(arrayOf("--minimize", "jetbrains://tools"))) }

        assertEquals(CommandLineResult(7, "out", "err"), result)
        assertEquals(listOf(listOf("--minimize", "jetbrains://tools")), received)
        // Main and secondary run in one process, so the pid reported by the main instance is this
        // test's own.
        assertEquals(pid, runBlocking { factory.secondary().getMainInstancePid(Level.INFO) })
        // A live main instance keeps its socket: a second main instance is refused
        assertFailsWith<IllegalStateException> { runBlocking { factory.main() } }
    }

    @Test
    fun `a socket file nobody listens on is replaced`(@TempDir dir: Path) {
        val socket = dir.resolve("ipc")
        // A plain empty file sits at the socket path with nothing listening; starting the main
        // instance must still succeed.
        Files.createFile(socket)
        val factory = IpcInstanceFactory(logger, pid, socket.toOkioPath())
        startMain(factory, mutableListOf())

        // result carries the 7 that the recording handler returns.
        assertEquals(7, runBlocking { factory.secondary().sendToMain(false, Args(arrayOf("--debug"))) }.result)
    }

    @Test
    fun `the start semaphore lets one holder in at a time`() {
        val semaphore = Semaphore(logger, 77, 1)
        // Attach before acquiring. The second tryAcquire by the same holder returns false, so a
        // holder cannot enter twice.
        semaphore.createOrAttach()
        try {
            assertEquals(true, semaphore.tryAcquire())
            assertEquals(false, semaphore.tryAcquire())
        } finally {
            // Release is in finally so a failed assertion does not leave the semaphore held.
            semaphore.release()
        }
        // Once released, the semaphore can be acquired again.
        assertEquals(true, semaphore.tryAcquire())
        semaphore.release()
    }
}
