/*
 * Writes a generated launcher script for a tool to a given path. It refuses a path already taken
 * by a directory, creates any missing parent directories, writes the generator's text in the
 * system charset, and then sets file permissions on systems other than Windows.
 */
package com.jetbrains.toolbox.shell.creator

import com.jetbrains.app.os.AdvancedOsInfo
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.io.setExecutable
import com.jetbrains.toolbox.common.io.setReadable
import com.jetbrains.toolbox.common.io.setWritable
import com.jetbrains.toolbox.shell.generator.ShellLauncherGenerator
import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class ScriptCreator(private val generator: ShellLauncherGenerator, private val fileSystem: FileSystem) :
    ShellLauncherCreator {
    override fun createLauncher(tool: ToolInfo, file: Path) {

        //be sure that on the place where launcher script will be put there is no any directory
        fileSystem.metadataOrNull(file)?.also {
            check(!it.isDirectory) { "Unable to create script file at '$file' because there is a directory at this path." }
        }

        // A path with no parent skips directory creation, and parents that already exist are left
        // as they are.
        file.parent?.also {
            fileSystem.createDirectories(it)
        }
        val launcher = generator.generateShellScript(tool)

        fileSystem.write (file){
            writeString(launcher,  AdvancedOsInfo.current.systemCharset)
        }

        // Windows returns right after the write, so the permission calls below run only on other
        // systems.
        if (Os.isWindows()) return

        fileSystem.setReadable(file, true, join = false)
        fileSystem.setWritable(file, true, join = true)
        fileSystem.setExecutable(file, true, join = false)
    }
}
