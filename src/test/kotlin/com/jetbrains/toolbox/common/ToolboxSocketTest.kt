/*
 * Checks where ToolboxSocket.getSocketPath puts the socket: under the cache folder named by the
 * toolbox.cacheLocation.path system property, or under java.io.tmpdir when that folder's path is
 * too long.
 */
package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.StandardPathsBase
import kotlin.test.Test
import kotlin.test.assertEquals
import okio.Path.Companion.toPath

class ToolboxSocketTest {
    /**
     * The property is cleared in finally, so later tests see the default cache location even when
     * the call throws.
     */
    private fun socketPathWithCacheAt(cache: String) = try {
        System.setProperty("toolbox.cacheLocation.path", cache)
        ToolboxSocket.getSocketPath(StandardPathsBase("Toolbox"), "ipc")
    } finally {
        System.clearProperty("toolbox.cacheLocation.path")
    }

    @Test
    fun `the socket lies in the cache folder, or in the temp folder when that path is too long for a socket`() {
        assertEquals("/tmp/tb-cache/ipc".toPath(), socketPathWithCacheAt("/tmp/tb-cache"))

        // The result is 125 characters, longer than a socket path may be, so the temp folder is
        // used.
        val tooLong = "/tmp/" + "c".repeat(120)
        assertEquals(System.getProperty("java.io.tmpdir").toPath() / "ipc", socketPathWithCacheAt(tooLong))
    }
}
