package com.jetbrains.toolbox.shell.creator

import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver
import okio.FileSystem
import okio.Path

/** Puts a launcher for [ToolInfo] at a file. */
interface ShellLauncherCreator {
    fun createLauncher(tool: ToolInfo, file: Path)
}

/** The launcher is a symbolic link to the tool's executable. */
class SymlinkCreator(private val executableResolver: ExecutableResolver, private val fileSystem: FileSystem) : ShellLauncherCreator {
    override fun createLauncher(tool: ToolInfo, file: Path) {
        file.parent?.let { fileSystem.createDirectories(it) }
        fileSystem.delete(file)
        fileSystem.createSymlink(file, executableResolver.resolve(tool))
    }
}
