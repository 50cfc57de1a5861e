/*
 * Exercises the Linux system integration manager against a temporary root: desktop and autostart
 * entries, the self-update install step, link opening and the shell profile edit. One helper
 * builds each manager from command-line arguments. It puts the data and share folders under the
 * temp root and uses a process runner that only records the command lines it is asked to fork. Its
 * shell environment finds only xdg-open, under the root. performStartupTasks acts on the
 * command-line flags and takes the settings plus a callback through which it saves changed
 * settings. The tests read the files, the recorded starts and that callback.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.dotDesktopFiles.DotDesktopAccessorImpl
import com.jetbrains.toolbox.dotDesktopFiles.SystemCachedDotIconsLocation
import com.jetbrains.toolbox.getCurrentProcessPid
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.model.FailedUpdate
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.ForwardingFileSystem
import okio.IOException
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

class OSIntegrationManagerLinuxTest {
    private val fileSystem = FileSystem.SYSTEM
    private val root = Files.createTempDirectory("integration").toOkioPath()
    /**
     * Delegates every path to StandardPaths except the data and share folders, which move under
     * the temp root.
     */
    private val paths = object : WellKnownPaths by StandardPaths {
        override val toolboxDataLocation = root / "data"
        override val dataHome = root / "share"
    }
    /**
     * Each entry is the executable's path followed by its arguments, in the order they were
     * forked.
     */
    private val started = mutableListOf<List<String>>()

    /** Records what would be started instead of starting it. */
    private val processRunner = object : ProcessRunner {
        override fun forkProcessNoWait(exePath: File, commands: List<String>, workingDir: File?, extraEnv: Map<String, String>, runAs: RunAsMode, std: ProcessOutputHandler, err: ProcessOutputHandler): ProcessHandle? {
            started += listOf(exePath.path) + commands
            return null
        }
        override fun executeProcessAndWait(exePath: File, commands: List<String>, workingDir: File?, out: ProcessOutputHandler, err: ProcessOutputHandler, extraEnv: Map<String, String>, timeout: Duration) = TODO()
        override fun executeProcessAndWait(exePath: File, commands: List<String>, workingDir: File?, extraEnv: Map<String, String>, timeout: Duration) = TODO()
        override suspend fun runProcessCancellable(exePath: Path, commands: List<String>, std: ProcessOutputHandler, err: ProcessOutputHandler) = TODO()
        override fun scanForProcessesFromPath(data: List<String>) = TODO()
        override fun waitForPid(pid: Pid, waitTime: Duration, killAfterWaitTime: Boolean) = TODO()
        override fun onProcessTermination(pid: Long, callback: () -> Unit) = TODO()
    }

    /**
     * PATH is empty and only xdg-open is found, at root/xdg-open; that file need not exist because
     * starts are only recorded.
     */
    private val shellEnvironment = object : ShellEnvironment {
        override val path = emptyList<Path>()
        override val pathString = ""
        override suspend fun awaitInitialization() {}
        override fun findExecutable(executable: String): Path? = if (executable == "xdg-open") root / executable else null
        override fun get(name: String): String? = null
    }

    /**
     * fileSystem can be swapped for one that fails chosen writes; the command line and the
     * installation tracker share the same args and file system.
     */
    private fun manager(vararg args: String, fileSystem: FileSystem = this.fileSystem): OSIntegrationManagerLinux {
        val commandLine = CommandLine(arrayOf(*args))
        return OSIntegrationManagerLinux(
            fileSystem, commandLine, CoroutineScope(Dispatchers.Default), root / "log", shellEnvironment, processRunner,
            DotDesktopAccessorImpl(fileSystem) {}, {}, {}, InstallationTypeTrackerImpl(commandLine, fileSystem, paths), SystemCachedDotIconsLocation(paths),
        )
    }

    @Test
    fun `integrating into the system writes the desktop entry for links and the login autostart entry, which a setting removes`() {
        val autostart = StandardPaths.configLocationFile / "autostart" / "jetbrains-toolbox.desktop"
        val desktop = StandardPaths.applicationsLocationFile / "jetbrains-toolbox.desktop"
        // The build points these at its own folder (pom.xml), never at the user's home
        assertContains(autostart.toString(), "test-home")
        assertContains(desktop.toString(), "test-home")
        val manager = manager("--integrate-into-system")

        // performStartupTasks returns true here; autostart = true asks it to write the login entry
        // as well as the link entry.
        assertTrue(manager.performStartupTasks(SelfSettings(autostart = true), Clock.System) {})

        val executable = manager.applicationExecutable.toString()
        // Links start the executable with %u, the desktop-entry field code for a single URL; the
        // login entry starts it with --minimize.
        assertContains(fileSystem.read(desktop) { readUtf8() }, "Exec=$executable %u\n")
        assertContains(fileSystem.read(autostart) { readUtf8() }, "Exec=$executable --minimize\n")
        // The icon goes under dataHome, which here is root/share.
        assertTrue(fileSystem.exists(paths.dataHome / "icons/hicolor/scalable/apps/jetbrains-toolbox.svg"))

        // Turning autostart off removes only the login entry; the link entry stays.
        manager.performStartupTasks(SelfSettings(autostart = false), Clock.System) {}
        assertFalse(fileSystem.exists(autostart))
        assertTrue(fileSystem.exists(desktop))
    }

    @Test
    fun `a self-update install replaces the build and starts it, a failed one is postponed and says so`() {
        // The new build is set up in root/new/bin and the old one in root/data/bin, each as one
        // file named jetbrains-toolbox holding new or old.
        val source = root / "new"
        fileSystem.createDirectories(source / "bin")
        fileSystem.write(source / "bin" / "jetbrains-toolbox") { writeUtf8("new") }
        val target = root / "data" / "bin"
        fileSystem.createDirectories(target)
        fileSystem.write(target / "jetbrains-toolbox") { writeUtf8("old") }
        val manager = manager("--install", "--install-source=$source", "--install-target=$target")
        // starter is the executable's name resolved in the target folder, which is the program the
        // install step must start.
        val starter = (target / manager.applicationExecutable.name).toString()
        val pid = getCurrentProcessPid().toString()
        var saved: SelfSettings? = null

        // On success, the new build is started with --wait-for-pid, this process's pid and
        // --update-successful, and the callback is never called, so saved stays null.
        assertTrue(manager.performStartupTasks(SelfSettings(), Clock.System) { saved = it })

        assertEquals("new", fileSystem.read(target / "jetbrains-toolbox") { readUtf8() })
        // The moved file must keep its execute permission, because the build is started directly
        // from it.
        assertTrue(target.toFile().resolve("jetbrains-toolbox").canExecute())
        // The install also records the installation type APP in data/.installation-type.
        assertEquals("APP", fileSystem.read(root / "data" / ".installation-type") { readUtf8() })
        assertEquals(listOf(listOf(starter, "--wait-for-pid", pid, "--update-successful")), started)
        assertNull(saved)

        // A missing source makes the move fail. The build in place is still started, with
        // --update-failed, and --minimize is passed on.
        manager("--install", "--install-source=${root / "missing"}", "--install-target=$target", "--minimize")
            .performStartupTasks(SelfSettings(), Clock.System) { saved = it }

        assertEquals(listOf(starter, "--wait-for-pid", pid, "--update-failed", "--minimize"), started.last())
        // The saved settings record the failure under update.filter.failedUpdate with the reason
        // CannotMoveFiles.
        assertIs<FailedUpdate.Reason.Failed.CannotMoveFiles>(saved!!.update.filter.failedUpdate!!.reason)
        // The build in place is kept
        assertEquals("new", fileSystem.read(target / "jetbrains-toolbox") { readUtf8() })
    }

    @Test
    fun `only web, mail and program links are handed to the desktop, whole`() = runBlocking {
        val manager = manager()
        // openUrl gives a Deferred that completes with null when the link was handed to xdg-open,
        // and with the exception when it was refused.
        assertNull(manager.openUrl("jetbrains://gateway/connect?host=a.test").await())
        assertEquals(listOf(listOf((root / "xdg-open").toString(), "jetbrains://gateway/connect?host=a.test")), started)

        // A file link, a link holding $( ) and ;, and a host with & are all refused; none of them
        // are forked, so started keeps its single entry.
        assertIs<OSIntegrationManagerImpl.ValidationException>(manager.openUrl("file:///etc/passwd").await())
        assertIs<OSIntegrationManagerImpl.ValidationException>(manager.openUrl("https://a.test/\$(id);x").await())
        assertIs<OSIntegrationManagerImpl.ValidationException>(manager.openUrl("https://a&b.test/").await())
        assertEquals(1, started.size)
    }

    @Test
    fun `a shell profile that cannot be written again is kept`() {
        val profile = StandardPaths.home / ".profile"
        fileSystem.write(profile) { writeUtf8("export EDITOR=vi\n") }
        // Fails every write to the profile with a disk-full error and lets all other writes
        // through.
        val diskFull = object : ForwardingFileSystem(fileSystem) {
            override fun sink(file: Path, mustCreate: Boolean) =
                if (file == profile) throw IOException("No space left on device") else super.sink(file, mustCreate)
        }
        try {
            // addLocationToPath reports false, and the profile's old text must survive the failed
            // rewrite.
            assertFalse(manager(fileSystem = diskFull).addLocationToPath(root / "scripts"))
            assertEquals("export EDITOR=vi\n", fileSystem.read(profile) { readUtf8() })
        } finally {
            // The profile and its .bak copy sit outside the temp root, so they are removed here;
            // okio's delete does not throw for a missing file, so this also works when no .bak was
            // made.
            fileSystem.delete(profile)
            fileSystem.delete("$profile.bak".toPath())
        }
    }
}
