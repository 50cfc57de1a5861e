package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.creator.ShellLauncherCreatorImpl
import com.jetbrains.toolbox.shell.generator.LinuxCommonLauncherGenerator
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutablePathResolver
import com.jetbrains.toolbox.shell.resolver.ExecutableResolverImpl
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFailsWith
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class ShellLauncherCreatorTest {
    private val fileSystem = FileSystem.SYSTEM
    private val root = Files.createTempDirectory("launchers").toOkioPath()
    private val resolver = ExecutableResolverImpl(fileSystem, ExecutablePathResolver { it.command ?: error("no command") })
    private val creator = ShellLauncherCreatorImpl("the program 1.0", LinuxCommonLauncherGenerator("the program 1.0", resolver), resolver, fileSystem)

    @Test
    fun `a launcher script runs the tool's executable with the given arguments`() {
        val executable = root / "ide" / "bin" / "it's.sh"
        fileSystem.createDirectories(executable.parent!!)
        fileSystem.write(executable) { writeUtf8("") }
        val launcher = root / "scripts" / "ide"

        creator.createLauncher(ToolInfo(root / "ide", executable, ToolInfo.AppType.IntellijBased, "ide", false), launcher)

        val script = fileSystem.read(launcher) { readUtf8() }
        assertContains(script, "exec '${root}/ide/bin/it'\\''s.sh' \"\$@\"")
    }

    @Test
    fun `no launcher is made for a tool whose executable is missing`() {
        assertFailsWith<IllegalStateException> {
            creator.createLauncher(ToolInfo(root / "gone", root / "gone" / "bin" / "x", ToolInfo.AppType.IntellijBased, "x", false), root / "scripts" / "x")
        }
    }
}
