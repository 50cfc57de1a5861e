package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.resharper.hive.HiveManager
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class ReSharperInstallerImplTest {
    private val temp = Files.createTempDirectory("resharper-test").toOkioPath()
    private val launches = mutableListOf<List<String>>()
    private val launcher = object : ProcessLauncher() {
        override val processes: ProcessRunner get() = error("not used")
        // Records the arguments and returns null, so no process is started.
        override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters): ProcessHandle? {
            launches += processParameters.arguments
            return null
        }
    }
    /**
     * The same storage is shared by the HiveManager and the installer, so both see the same active
     * build.
     */
    private val storage = PropertiesFileStorage(FileSystem.SYSTEM, temp / "resharper.properties")
    private val installer = ReSharperInstallerImpl(HiveManager(storage), storage, launcher)

    /**
     * In the first-install arguments, the %HIVE% placeholder is expected to be replaced by the
     * hive name, h1.
     */
    private fun tool(build: String) = ReSharperTool(
        ReSharperToolExtension(hive = "h1", firstInstallArguments = listOf("/first", "/Hive=%HIVE%"), repeatInstallArguments = listOf("/again"), uninstallArguments = listOf("/remove")),
        BuildNumber(build),
        temp,
    )

    @Test
    fun `the installer runs with first, repeat and uninstall arguments as the active build changes`() = runBlocking {
        installer.install(tool("251.1"))
        installer.install(tool("251.1"))
        installer.install(tool("252.1"))
        installer.uninstall(tool("251.1"))
        installer.uninstall(tool("252.1"))

        // Five calls yield only three launches. dropLast(1) strips each launch's final argument,
        // which is not part of the extension's lists.
        assertEquals(listOf(listOf("/first", "/Hive=h1"), listOf("/again"), listOf("/remove")), launches.map { it.dropLast(1) })
        assertEquals(BuildNumber(""), storage.getActiveBuild(tool("252.1").extension))
    }
}
