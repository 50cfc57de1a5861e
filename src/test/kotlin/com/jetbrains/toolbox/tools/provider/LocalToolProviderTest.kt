/*
 * Tests how LocalToolProviderImpl turns a scanner's results into its update flow, and that
 * LocalToolScannerImpl keeps going past a bad path. The first two tests stub LocalToolScanner with
 * a flag or a counter that changes between scans. They give the path manager a zero interval so
 * scans follow each other, and they collect the first four updates. Whether a tool that is no
 * longer found gets reported removed depends on whether its directory is on disk.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.model.DetectedProductInfo
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class LocalToolProviderTest {
    private val directory = "/tools/ide".toPath()
    private val tool = DetectedToolInstance(directory, object : DetectedProductInfo {
        override val buildNumber = BuildNumber("241.1")
        override val versionPrefix = "2024.1"
        override val icon = null
    }, null)

    /**
     * Scans the registered channel directory; the tool is there at the first scan only, and its directory is not on disk.
     */
    @Test
    fun `a tool found once and then gone is reported removed`() = runBlocking {
        // onEach clears this flag after the first update, so only the first scan finds the tool.
        var present = true
        val scanner = object : LocalToolScanner {
            override fun scan(pathsToScan: Collection<PathToScan>): Flow<DetectedToolUpdate> = flow {
                // The provider hands the scanner exactly the registered path.
                assertEquals(listOf(PathToScan(directory, 0)), pathsToScan.toList())
                if (present) emit(DetectedToolUpdate.Changed(listOf(tool)))
            }

            override suspend fun scanTool(path: Path): DetectedToolInstance? = null
        }
        // No default paths and a zero interval, so scans run back to back.
        val paths = LocalToolPathManagerImpl(emptyList(), scanIntervalInSeconds = 0)
        paths.addPathToScan(directory, 0)

        val updates = LocalToolProviderImpl(scanner, paths, FileSystem.SYSTEM).update
            .onEach { present = false }
            .take(4)
            .toList()

        // First scan: the tool. Second scan: nothing, reported as an empty Changed and then
        // Removed for the directory, which is absent from disk. Third scan: another empty Changed,
        // with no second Removed.
        assertEquals(
            listOf(
                DetectedToolUpdate.Changed(listOf(tool)),
                DetectedToolUpdate.Changed(emptyList()),
                DetectedToolUpdate.Removed(setOf(directory)),
                DetectedToolUpdate.Changed(emptyList()),
            ),
            updates,
        )
    }

    /**
     * The tool's directory is missed by the second scan while still on disk (its desktop entry read while rewritten),
     * and by the third while moved away for a moment (an update's moves): it is not reported removed.
     */
    @Test
    fun `a directory missed while still there or away for one scan is not reported removed`() = runBlocking {
        val fileSystem = FileSystem.SYSTEM
        val disk = Files.createTempDirectory("tools").toOkioPath()
        val tool = tool.copy(installationDirectory = disk / "ide")
        fileSystem.createDirectories(tool.installationDirectory)
        var scans = 0
        val scanner = object : LocalToolScanner {
            override fun scan(pathsToScan: Collection<PathToScan>): Flow<DetectedToolUpdate> = flow {
                // Scan 1 finds the tool. Scan 2 misses it though its directory exists. Scan 3
                // first moves the directory away. Scan 4 moves it back and finds the tool again.
                when (++scans) {
                    3 -> fileSystem.atomicMove(tool.installationDirectory, disk / "moving")
                    4 -> fileSystem.atomicMove(disk / "moving", tool.installationDirectory)
                }
                if (scans == 1 || scans == 4) emit(DetectedToolUpdate.Changed(listOf(tool)))
            }

            override suspend fun scanTool(path: Path): DetectedToolInstance? = null
        }
        val paths = LocalToolPathManagerImpl(emptyList(), scanIntervalInSeconds = 0)

        val updates = LocalToolProviderImpl(scanner, paths, fileSystem).update.take(4).toList()

        // The cast fails on a Removed update, so this also checks that none of the four updates is
        // one.
        assertEquals(listOf(listOf(tool), emptyList(), emptyList(), listOf(tool)), updates.map { (it as DetectedToolUpdate.Changed).tools })
    }

    /** The first path to scan is a plain file where a folder of tools was expected: the tool under the next path is still found. */
    @Test
    fun `a path that cannot be listed does not end the scan`() = runBlocking {
        val disk = Files.createTempDirectory("tools").toOkioPath()
        FileSystem.SYSTEM.write(disk / "file") {}
        FileSystem.SYSTEM.createDirectories(disk / "ide")
        // Gives product info only for a directory named ide; any other path yields null.
        val info = object : DetectedToolInfoProvider {
            override suspend fun provideFor(pathToScan: Path) = DetectedProductInfoAndIcon(tool.productInfo, null).takeIf { pathToScan.name == "ide" }
        }
        val scanner = LocalToolScannerImpl(FileSystem.SYSTEM, "ignore".toPath(), listOf(info), fake("isWorkingCopy" to false))

        // The file comes first, so the ide directory is only found if the scan goes on past the
        // file.
        val found = scanner.scan(listOf(PathToScan(disk / "file", 1), PathToScan(disk / "ide", 0))).toList()

        assertEquals(listOf("ide"), found.flatMap { (it as DetectedToolUpdate.Changed).tools }.map { it.installationDirectory.name })
    }
}
