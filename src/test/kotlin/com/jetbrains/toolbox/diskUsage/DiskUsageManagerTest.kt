/*
 * Builds a DiskUsageManagerImpl over real temporary folders, with faked download and tool
 * managers. It checks that update measures the download folder and the leftover IDE folders. It
 * also checks that cleanUpDownloadCache empties the download folder but keeps the folder itself.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.platform.tools.ToolId
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DiskUsageManagerTest {
    @Test
    fun `sizes are measured and the download cache is emptied`() = runBlocking {
        val fs = FileSystem.SYSTEM
        val root = Files.createTempDirectory("disk-usage").toOkioPath()
        val downloads = root / "download"
        val leftover = root / "old-ide"
        fs.createDirectories(downloads)
        fs.createDirectories(leftover)
        // 300 and 20 bytes are distinct sizes, so each total shows which folder it was measured
        // from.
        fs.write(downloads / "ide.tar.gz") { write(ByteArray(300)) }
        fs.write(leftover / "options.xml") { write(ByteArray(20)) }

        val manager = DiskUsageManagerImpl(
            fs,
            fake<BasicDownloadManager>("getDownloadDirectory" to downloads) { name, _ -> error(name) },
            object : LeftoverIDEDirectoryProvider {
                override suspend fun getLeftoverIDEDirectoryPaths(): Map<LeftoverTool, Set<Path>> =
                    mapOf(LeftoverTool(ToolId("IDE"), "The IDE", "1.0") to setOf(leftover))
            },
            fake<ToolManager>("getModel" to MutableStateFlow(emptyMap<Any, Any>())) { name, _ -> error(name) },
            object : CacheManager<DiskUsage> { override val cache = MutableStateFlow(DiskUsage()) },
            CoroutineScope(kotlinx.coroutines.Dispatchers.Default),
        )

        // The call is awaited inside runBlocking, so the measured sizes are already in state when
        // it returns.
        manager.update(true)
        assertEquals(300, manager.state.value.downloadCache?.bytes)
        assertEquals(20, manager.state.value.leftoverIDEDirectories.totalFileSize.bytes)

        manager.cleanUpDownloadCache(false)
        assertEquals(0, manager.state.value.downloadCache?.bytes)
        assertTrue(fs.exists(downloads) && fs.list(downloads).isEmpty())
        // The status is read right after the call returns, so it must already be Idle, not only
        // later.
        assertEquals(DiskUsageManager.Status.Idle, manager.status.value)
        fs.deleteRecursively(root)
    }
}
