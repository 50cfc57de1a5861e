/*
 * Checks that SshOutputDumpImpl writes one log per ssh process: first the command joined by
 * spaces, then each error output line, each ending in a newline. The expected file name turns
 * connection id "root@box:22" and process id "p1" into "ssh_root_box_22_p1.log".
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.toolbox.fake
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class SshOutputDumpImplTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `each ssh run's command line and verbose log go to a file of their own`() {
        val process = fake<SshProcess>(
            "getId" to "p1",
            "getCommand" to arrayOf("ssh", "-v", "root@box"),
            "getErrorOutput" to flowOf("debug1: Connecting to box", "debug1: Authenticated"),
        )
        // The runBlocking scope is handed to the dump, and runBlocking waits for its children, so
        // any writing the dump launches in it has finished before the file is read.
        runBlocking { SshOutputDumpImpl(dir.resolve("output"), this).dumpOutput(SshConnectionId("root@box:22"), process) }

        assertEquals(
            "ssh -v root@box\ndebug1: Connecting to box\ndebug1: Authenticated\n",
            dir.resolve("output/ssh_root_box_22_p1.log").readText(),
        )
    }
}
