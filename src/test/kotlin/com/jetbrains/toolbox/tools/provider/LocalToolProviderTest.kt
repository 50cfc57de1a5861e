package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.model.DetectedProductInfo
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okio.Path
import okio.Path.Companion.toPath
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
     * Scans the registered channel directory; the tool is there at the first scan only.
     */
    @Test
    fun `a tool found once and then gone is reported removed`() = runBlocking {
        var present = true
        val scanner = object : LocalToolScanner {
            override fun scan(pathsToScan: Collection<PathToScan>): Flow<DetectedToolUpdate> = flow {
                assertEquals(listOf(PathToScan(directory, 0)), pathsToScan.toList())
                if (present) emit(DetectedToolUpdate.Changed(listOf(tool)))
            }

            override suspend fun scanTool(path: Path): DetectedToolInstance? = null
        }
        val paths = LocalToolPathManagerImpl(emptyList(), scanIntervalInSeconds = 0)
        paths.addPathToScan(directory, 0)

        val updates = LocalToolProviderImpl(scanner, paths).update
            .onEach { present = false }
            .take(3)
            .toList()

        assertEquals(
            listOf(
                DetectedToolUpdate.Changed(listOf(tool)),
                DetectedToolUpdate.Removed(setOf(directory)),
                DetectedToolUpdate.Changed(emptyList()),
            ),
            updates,
        )
    }
}
