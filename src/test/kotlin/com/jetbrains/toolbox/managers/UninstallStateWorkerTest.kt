/*
 * Checks that UninstallStateWorker, given a ChannelState.Uninstalling for a throwaway tool
 * directory, either deletes that directory and reports ChannelEvent.Uninstalled, or leaves it in
 * place and reports UninstallFailed when a ToolUninstallHandler answers Blocked. Each test gets
 * its own temp directory holding bin/ide.sh, so the directory exists and is not empty before
 * handle runs. A real LinuxToolUninstaller does the deletion through the FileUtils object defined
 * here.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.uninstaller.LinuxToolUninstaller
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Uninstalling a tool removes its directory, unless an uninstall handler stops it. */
class UninstallStateWorkerTest {
    private val fileSystem = FileSystem.SYSTEM
    /**
     * Deletes synchronously and returns an already completed deferred holding the success flag of
     * deleteRecursively, so awaiting it never suspends.
     */
    private val fileUtils = object : FileUtils {
        override fun createTempDirectory(prefix: String): java.nio.file.Path = Files.createTempDirectory(prefix)
        override fun asyncDelete(path: java.nio.file.Path) = CompletableDeferred(path.toFile().deleteRecursively())
    }
    private val uninstaller = LinuxToolUninstaller(fileSystem, fileUtils) { emptyList() }
    /**
     * "ide" sits one level under a new temp directory, so deleting it leaves the temp root in
     * place and no other test shares it.
     */
    private val directory = Files.createTempDirectory("tools").toOkioPath() / "ide"
    private val state = ChannelState.Uninstalling(
        Channel(installationDirectory = directory),
        InstalledTool(
            toolId = ToolId("IDEA-U"), toolName = "IDE", icon = null, versionName = "2024.1", majorVersion = null,
            buildNumber = BuildNumber("241.1"), ordinalBuildNumber = null, launchCommandDefault = null,
            supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = false,
        ),
        ChangeOptions.noChanges,
    )

    /**
     * Runs for each test instance after the fields above, so the launcher file exists before
     * either test calls handle.
     */
    init {
        fileSystem.createDirectories(directory / "bin")
        fileSystem.write(directory / "bin" / "ide.sh") { writeUtf8("#!/bin/sh") }
    }

    @Test
    fun `the tool's directory is removed`() = runBlocking {
        // No handler is registered, so nothing can block the uninstall and the whole directory is
        // expected to be gone.
        val event = UninstallStateWorker(emptyList(), emptyList(), uninstaller).handle(state)
        assertEquals(ChannelEvent.Uninstalled, event)
        assertFalse(fileSystem.exists(directory))
    }

    @Test
    fun `a handler that refuses keeps the tool`() = runBlocking {
        val blocked = UninstallResult.Blocked("a running installer")
        val handler = object : ToolUninstallHandler {
            override suspend fun onUninstall(toolInstance: ToolInstance) = blocked
        }
        // The same Blocked value must come back inside UninstallFailed, and the launcher file
        // still existing shows that nothing was deleted.
        val event = UninstallStateWorker(listOf(handler), emptyList(), uninstaller).handle(state)
        assertEquals(ChannelEvent.UninstallFailed(blocked), event)
        assertTrue(fileSystem.exists(directory / "bin" / "ide.sh"))
    }
}
