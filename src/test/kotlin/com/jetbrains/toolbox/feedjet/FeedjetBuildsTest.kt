/*
 * Checks how `FeedjetBuilds` picks a build for a platform from feed items. Items can carry a CPU
 * requirement, expressed as a `cpu_arch` equality in the package requirements. An OS plus a CPU
 * must give the build for that CPU. An OS alone must give some build of that OS, and an OS with no
 * builds must give null. A feed with one item gives it as the local build.
 */
package com.jetbrains.toolbox.feedjet

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.feed.ApplicationPackage
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FeedjetBuildsTest {
    /**
     * When `arch` is given, the package requires `cpu_arch` equal to it; `${'$'}` writes a literal
     * dollar sign.
     */
    private fun item(build: String, os: RemoteOs, arch: String? = null) = RemoteFeedItem(
        toolId = ToolId("IDE"),
        name = "IDE",
        version = "2025.1",
        build = BuildNumber(build),
        `package` = ApplicationPackage(
            os, ApplicationPackageType.TarGz, "https://feed.local/$build.tar.gz", 1,
            requirements = arch?.let { Json.parseToJsonElement("""{"cpu_arch":{"${'$'}eq":"$it"}}""").jsonObject },
        ),
    )

    @Test
    fun `an internal feed build is picked for the os and cpu, else any build of the os`() {
        val builds = FeedjetBuilds(
            listOf(item("1.1", RemoteOs.MacOs), item("1.2", RemoteOs.Linux, "arm64"), item("1.3", RemoteOs.Linux, "x86_64")),
            null,
        )
        assertEquals(BuildNumber("1.2"), builds.getForPlatform(Os.Linux, CpuArch.ARM64)!!.build.id)
        assertEquals(BuildNumber("1.3"), builds.getForPlatform(Os.Linux, CpuArch.X86_64)!!.build.id)
        // With no CPU given, the test expects 1.2, the Linux build listed first.
        assertEquals(BuildNumber("1.2"), builds.getForPlatform(Os.Linux)!!.build.id)
        // No item targets Windows, so there is nothing to pick.
        assertNull(builds.getForPlatform(Os.Windows))
        // A feed with a single build gives it as the local build, whatever the os at hand
        assertEquals(BuildNumber("1.4"), FeedjetBuilds(listOf(item("1.4", RemoteOs.Windows)), null).localBuild.build.id)
    }
}
