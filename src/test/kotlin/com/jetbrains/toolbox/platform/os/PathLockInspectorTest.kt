/*
 * Checks the Unix lock inspector against the running JVM, whose executable lives under java.home,
 * and against an empty temporary directory.
 */
package com.jetbrains.toolbox.platform.os

import com.jetbrains.toolbox.platform.os.linux.LinuxProcessLister
import com.jetbrains.toolbox.platform.os.unix.lock.UnixPathLockInspector
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertTrue
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

class PathLockInspectorTest {
    @Test
    fun `the directory of a running executable is in use, an empty one is not`() {
        val inspector = UnixPathLockInspector(LinuxProcessLister(FileSystem.SYSTEM))
        // The path is canonicalized so that symbolic links and relative parts are resolved before
        // the lookup.
        val javaHome = FileSystem.SYSTEM.canonicalize(System.getProperty("java.home").toPath())

        val locking = inspector.getLockingProcesses(javaHome)

        // The current process must appear among the lockers with fromDirectory set.
        assertTrue(locking.any { it.process.pid.value == ProcessHandle.current().pid() && it.fromDirectory })
        assertTrue(inspector.getLockingProcesses(Files.createTempDirectory("empty").toOkioPath()).isEmpty())
    }
}
