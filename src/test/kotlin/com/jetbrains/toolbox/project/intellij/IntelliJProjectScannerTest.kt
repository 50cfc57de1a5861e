/*
 * Writes a recentProjects.xml with entries in both the additionalInfo map and the recentPaths
 * list, creates matching folders, and runs the scanner's file reader for one installed tool. A
 * project's name comes from .idea/.name when that file exists and from the folder name otherwise.
 * Its lastModified comes from projectOpenTimestamp in milliseconds, and its source names the
 * tool's channel. An entry marked hidden is left out even though its folder exists.
 */
package com.jetbrains.toolbox.project.intellij

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.InstalledToolProjectSource
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class IntelliJProjectScannerTest {
    @Test
    fun `recent projects are read from the IDE's list, hidden ones left out`() = runBlocking {
        val fs = FileSystem.SYSTEM
        // The temp path is canonicalized so that the paths written into the XML match the
        // directories the scanner reports.
        val temp = fs.canonicalize(Files.createTempDirectory("recent").toOkioPath())
        fs.createDirectories(temp / "named" / ".idea")
        // The trailing newline is expected to be trimmed, giving the name Named.
        fs.write(temp / "named" / ".idea" / ".name") { writeUtf8("Named\n") }
        fs.createDirectories(temp / "plain" / ".idea")
        // plain has an .idea folder but no .name file, so its name falls back to the folder name.
        fs.write(temp / "plain" / ".idea" / "workspace.xml") { writeUtf8("<project/>") }
        // secret gets a real folder, so only its hidden flag can keep it out of the result.
        fs.createDirectories(temp / "secret")
        val file = temp / "config" / "options" / "recentProjects.xml"
        fs.createDirectories(file.parent!!)
        fs.write(file) {
            writeUtf8("""
                <application><component name="RecentProjectsManager">
                  <option name="additionalInfo"><map>
                    <entry key="${temp / "named"}"><value><RecentProjectMetaInfo>
                      <option name="projectOpenTimestamp" value="1500"/>
                    </RecentProjectMetaInfo></value></entry>
                    <entry key="${temp / "secret"}"><value><RecentProjectMetaInfo hidden="true">
                      <option name="projectOpenTimestamp" value="1"/>
                    </RecentProjectMetaInfo></value></entry>
                  </map></option>
                  <option name="recentPaths"><list><option value="${temp / "plain"}"/></list></option>
                </component></application>
            """.trimIndent())
        }
        val scanner = IntelliJProjectScanner(fake<IntellijDirectoriesPathResolver>(), fake<ImageManager>("convert" to null), fs, Os.Linux, fake<AvailableToolsFacade>())
        val tool = RecentProjectsTool.Installed(ToolId("IDE"), ChannelId("c"))

        // Results are keyed by directory so that each expected folder can be looked up.
        val found = scanner.detectProjectsFromFile(file, listOf(tool)).associateBy { (it.project as FileSystemProject).directory }

        assertEquals(setOf(temp / "named", temp / "plain"), found.keys)
        val named = found.getValue(temp / "named")
        assertEquals("Named", named.project.name)
        // The value 1500 is read as epoch milliseconds, not seconds.
        assertEquals(Instant.fromEpochMilliseconds(1500), (named.project as FileSystemProject).lastModified)
        assertEquals(ChannelId("c"), (named.source.single() as InstalledToolProjectSource).channelId)
        // plain appears only in recentPaths, with no additionalInfo entry, yet it is still found.
        assertEquals("plain", found.getValue(temp / "plain").project.name)
    }
}
