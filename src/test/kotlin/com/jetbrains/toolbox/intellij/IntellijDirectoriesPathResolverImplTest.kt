/*
 * Checks where the IDE's configuration directory comes from. With no VM options file, the path
 * comes from the IDE directories in the installed tool's extension. Once ide.vmoptions beside the
 * install folder sets idea.config.path, that path wins. The resolver reads the options through a
 * real VM options manager on the system file system, under a fresh temp folder.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManagerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsValidator
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class IntellijDirectoriesPathResolverImplTest {
    private val temp = Files.createTempDirectory("ide-dirs-test").toOkioPath()
    private val resolver = IntellijDirectoriesPathResolverImpl(VmOptionsManagerImpl(FileSystem.SYSTEM, VmOptionsValidator(FileSystem.SYSTEM, temp / "ports")))

    /**
     * With defaultVmOptionsLocation = false, the options are read beside the install folder, as
     * temp/ide.vmoptions, which is where the test writes them.
     */
    private val toolInstance = ToolInstance(
        Channel(installationDirectory = temp / "ide", extensions = listOf(IntelliJChannelExtension(defaultVmOptionsLocation = false))),
        InstalledTool(
            toolId = ToolId("IDE"), toolName = "IDE", icon = null, versionName = "1.0", majorVersion = null,
            buildNumber = BuildNumber("251.1"), ordinalBuildNumber = null, launchCommandDefault = null,
            supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = false,
            extensions = listOf(IntelliJToolExtension(IDEDirectories(config = ExpandablePath((temp / "default-config").toString())))),
        ),
    )

    @Test
    fun `the config directory comes from the channel's VM options, else from the IDE's defaults`() = runBlocking {
        assertEquals(temp / "default-config", resolver.resolveConfigurationDirectoryPath(toolInstance))

        // The file holds a single -D line; the second call sees it, so the options are read again
        // rather than kept from the first call.
        FileSystem.SYSTEM.write(temp / "ide.vmoptions") { writeUtf8("-Didea.config.path=${temp / "custom"}\n") }

        assertEquals(temp / "custom", resolver.resolveConfigurationDirectoryPath(toolInstance))
    }
}
