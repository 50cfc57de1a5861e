/*
 * Checks how an edit rewrites a VM options file. The file's own options are kept, and a default
 * heap size, the notification token and the port-file property are added only where missing. A
 * reading edit that runs during a write sees the finished write. The validation rules passed to
 * edit carry the default heap, its block applies further changes, and createProvider reads the
 * file back.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import okio.FileSystem
import okio.ForwardingFileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Sink
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class VmOptionsManagerImplTest {
    private val temp = Files.createTempDirectory("vmoptions-test").toOkioPath()
    private val manager = VmOptionsManagerImpl(FileSystem.SYSTEM, VmOptionsValidator(FileSystem.SYSTEM, temp / "ports"))

    @Test
    fun `an edit keeps the file's options, adds the default heap and the notification address`() {
        val file = temp / "idea64.vmoptions"
        // The blank line between the two options is not read as an option: the first option read
        // back is still -ea.
        FileSystem.SYSTEM.write(file) { writeUtf8("-ea\n\n-Dfoo=bar\n") }

        manager.edit(file, VmOptionsManager.ValidationRules(VmOption.Xmx("2048m"))) { setSystemProperty("ide.managed.by.toolbox", "/opt/app") }

        val options = manager.createProvider(file)
        assertEquals(VmOption.Other("-ea"), options.options.first())
        assertEquals("bar", options.getSystemProperty("foo")?.value)
        assertEquals("/opt/app", options.getSystemProperty("ide.managed.by.toolbox")?.value)
        assertEquals("2048m", options.xmx?.value)
        val portFile = options.getSystemProperty(VmOptionsValidator.PORT_FILE_PROPERTY)?.value
        // The port file is placed under the ports folder given to the validator.
        assertTrue(portFile!!.startsWith((temp / "ports").toString()))
        assertTrue(!options.getSystemProperty(VmOptionsValidator.TOKEN_PROPERTY)?.value.isNullOrBlank())
    }

    @Test
    fun `a set heap size and notification address stay as they are`() {
        val file = temp / "other.vmoptions"
        FileSystem.SYSTEM.write(file) { writeUtf8("-Xmx4g\n-Dtoolbox.notification.token=t\n-Dtoolbox.notification.portFile=/p\n") }

        // The default heap of 750m is not applied because -Xmx4g is already set, and the existing
        // token t and port file /p are kept.
        manager.edit(file, VmOptionsManager.ValidationRules(VmOption.Xmx("750m"))) {}

        val options = manager.createProvider(file)
        assertEquals("4g", options.xmx?.value)
        assertEquals("t", options.getSystemProperty(VmOptionsValidator.TOKEN_PROPERTY)?.value)
        assertEquals("/p", options.getSystemProperty(VmOptionsValidator.PORT_FILE_PROPERTY)?.value)
    }

    @Test
    fun `a refresh that reads the file while a heap edit writes it sees the edited heap`() {
        val vmOptions = temp / "race.vmoptions"
        FileSystem.SYSTEM.write(vmOptions) { writeUtf8("-Xmx2048m\n") }
        val refreshed = AtomicReference<VmOptionsProvider>()
        val refresh = AtomicReference<Thread>()
        // lateinit because the forwarding file system's sink refers to the manager that is built
        // from it.
        lateinit var racing: VmOptionsManagerImpl
        // While the heap edit writes, the refresh's edit runs on another thread, as the configurator's does
        val fileSystem = object : ForwardingFileSystem(FileSystem.SYSTEM) {
            // The first sink opened, the heap edit's write, starts the reader thread;
            // compareAndSet lets only one reader start, so the reader's own writes start no more.
            override fun sink(file: Path, mustCreate: Boolean): Sink = super.sink(file, mustCreate).also {
                val reader = Thread { refreshed.set(racing.edit(vmOptions, VmOptionsManager.ValidationRules(VmOption.Xmx("2048m"))) {}) }
                if (!refresh.compareAndSet(null, reader)) return@also
                reader.start()
                // The writer then spins for up to 30 s (30_000_000_000 ns) until the reader ends
                // or is BLOCKED, the state of a thread waiting for a monitor lock; only then does
                // the write go on.
                val deadline = System.nanoTime() + 30_000_000_000
                while (reader.isAlive && reader.state != Thread.State.BLOCKED && System.nanoTime() < deadline) Thread.yield()
            }
        }
        racing = VmOptionsManagerImpl(fileSystem, VmOptionsValidator(fileSystem, temp / "ports"))

        // The heap edit writes 3072m, and the reader started during that write must see 3072m, not
        // the 2048m the file held before.
        racing.edit(vmOptions) { applyVmOption(VmOption.Xmx("3072m")) }
        refresh.get().join()

        assertEquals("3072m", refreshed.get().xmx?.value)
        // The file itself keeps 3072m, so the reader's edit did not write back the old heap.
        assertEquals("3072m", manager.createProvider(vmOptions).xmx?.value)
    }
}
