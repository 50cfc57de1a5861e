/*
 * Writes an environment.json that forbids updates and lists one path to scan, then checks that
 * installing stays allowed, updating does not, and the path provider returns that path. The file
 * also carries an unknown "extra" key, which the reading is expected to accept.
 */
package com.jetbrains.toolbox.environment

import okio.Path.Companion.toPath
import java.nio.file.Files
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class EnvironmentDescriptorTest {
    @Test
    fun `the environment file limits what may be done with tools`() {
        val fs = FileSystem.SYSTEM
        val file = Files.createTempDirectory("env").toOkioPath() / "environment.json"
        // allow_update is false and no install flag is given, which the checks below expect to
        // leave installing allowed.
        fs.write(file) { writeUtf8("""{"tools": {"allow_update": false, "paths": ["/opt/ides"]}, "extra": 1}""") }

        val provider = EnvironmentDescriptorProviderImpl(EnvironmentDescriptorSource(file, fs))
        assertTrue(isToolInstallationAllowed(provider))
        assertFalse(isToolUpdateAllowed(provider))
        assertEquals(listOf("/opt/ides".toPath()), kotlinx.coroutines.runBlocking {
            EnvironmentToolPathProvider(EnvironmentDescriptorSource(file, fs)).getPathsToScan().map { it.path }
        })

        // No file: everything is allowed.
        assertTrue(isToolUpdateAllowed(DummyEnvironmentDescriptorProvider()))
        // Removes the temporary folder and the file inside it.
        fs.deleteRecursively(file.parent!!)
    }
}
