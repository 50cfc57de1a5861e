package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.FileUtils
import okio.FileSystem
import okio.Path

/** Writes a process's thread dump with the runtime's jstack into a file of the output directory. */
class JStackThreadDumper private constructor(
    private val jstack: Path,
    private val outputDir: Path,
    private val nameGenerator: (ProcessHandle) -> String,
) {
    companion object {
        /** Null when this runtime has no jstack. */
        fun create(fileUtils: FileUtils): JStackThreadDumper? {
            val jstack = defaultJStackPath()?.takeIf { FileSystem.SYSTEM.exists(it) } ?: return null
            return JStackThreadDumper(jstack, createTempDir(fileUtils), DEFAULT_NAME_GENERATOR)
        }
    }

    fun withOutputDir(outputDir: Path) = JStackThreadDumper(jstack, outputDir, nameGenerator)

    fun withNameGenerator(nameGenerator: (ProcessHandle) -> String) = JStackThreadDumper(jstack, outputDir, nameGenerator)

    /** @return the dump file, or the failure of jstack */
    fun collectThreadDumps(process: ProcessHandle): Result<Path> = runCatching {
        FileSystem.SYSTEM.createDirectories(outputDir)
        val target = outputDir / nameGenerator(process)
        val exitCode = ProcessBuilder(jstack.toString(), "-l", process.pid().toString())
            .redirectErrorStream(true)
            .redirectOutput(target.toFile())
            .start()
            .waitFor()
        check(exitCode == 0) { "jstack exited with code $exitCode" }
        target
    }
}
