/*
 * Finds executables along a PATH list and reads environment variables for the running process. At
 * construction the inherited PATH is split on the OS separator. On macOS a lazy IO job runs the
 * user's shell as a login, interactive shell to print PATH, then puts the existing directories it
 * reports ahead of the inherited ones. That job starts only when awaitInitialization or
 * scheduleInit is called, so path and findExecutable use the inherited value until it finishes. On
 * other systems initialization counts as already done.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.getCurrentProcessPid
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class ShellEnvironmentImpl(
    systemPath: String = System.getenv("PATH") ?: "",
    pathExtensions: String? = System.getenv("PATHEXT"),
    private val shellType: String = System.getenv("SHELL") ?: "bash",
    private val processBuilder: ProcessBuilder = ProcessBuilder(),
    private val initialDelay: Duration = 5.toDuration(DurationUnit.SECONDS),
    private val executionTimeout: Duration = 60.toDuration(DurationUnit.SECONDS),
    private val os: Os,
    private val fileSystem: FileSystem,
    private val coroutineScope: CoroutineScope,
) : ShellEnvironment {

    private val pathSeparator = if (os == Os.Windows) ";" else ":"
    /**
     * Starts as the inherited PATH; on macOS the init job replaces it once.
     */
    override var path: List<Path> = split(systemPath)
        private set

    /**
     * PATHEXT is split on the same separator as PATH, and the four defaults apply only when it is
     * unset; findExecutable reads this list only on Windows.
     */
    private val pathExtensions = pathExtensions
        ?.split(pathSeparator)?.map { it.trim() }
        ?: listOf(".com", ".exe", ".bat", ".cmd")

    // On macOS the PATH of a login shell is merged in front of the inherited one
    private val initJob = if(os == Os.Mac) {
        coroutineScope.launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
            val shellPath = getPathVarViaShell()
            val systemPath = path
            // Shell entries come first so they win in findExecutable, and distinct keeps the first
            // copy: shell [/opt/bin, /usr/bin] plus inherited [/usr/bin, /bin] gives [/opt/bin,
            // /usr/bin, /bin].
            path = (shellPath + systemPath).distinct()
        }
    } else {
        // An already completed deferred, so join returns at once.
        CompletableDeferred(Unit)
    }

    override val pathString: String
        get() = path.joinToString(pathSeparator) { it.toString() }

    override suspend fun awaitInitialization() {
        // Joining the lazy job starts it, and later calls wait on the same job, so the shell runs
        // at most once.
        initJob.join()
    }

    /**
     * scheduleInit invokes the initialization operation AFTER a delay.
     *
     * [awaitInitialization] can be used instead of this function if the caller can suspend.
     */
    fun scheduleInit() {
        coroutineScope.launch {
            delay(initialDelay)
            awaitInitialization()
        }
    }

    /**
     * Splitting an empty string still yields one element.
     */
    private fun split(path: String): List<Path> = path.split(pathSeparator).map { it.trim().toPath() }

    private fun getPathVarViaShell(): List<Path> {
        Logger.debug("PATH from shell. Toolbox PID=${getCurrentProcessPid()}")

        // The login and interactive flags make the shell read its rc files, so PATH matches what a
        // terminal session would show.
        processBuilder.command(
            shellType,
            "-l",
            "-i",
            "-c",
            "printenv PATH"
        )
        processBuilder.directory(StandardPaths.home.toFile())
        val env = processBuilder.environment()
        // These are set only in the child's environment, where the shell and its rc files can read
        // them.
        env["DISABLE_AUTO_UPDATE"] = "true"
        env["INTELLIJ_ENVIRONMENT_READER"] = "true"

        // Discarding stderr keeps rc file noise from filling an unread pipe and stalling the
        // shell.
        processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD)
        processBuilder.redirectInput(ProcessBuilder.Redirect.PIPE)

        val dir = processBuilder.directory()
        val cmd = processBuilder.command()
        Logger.debug("PATH from shell. Running: ${dir}>${cmd.joinToString(" ")}")

        return try {
            processBuilder.start().let { process ->
                // Discard standard input
                process.outputStream.close()
                readOutputLines(process).let { lines ->
                    Logger.debug("PATH from shell. [printed ${lines.size} lines]")
                    lines.forEachIndexed { index, line ->
                        Logger.debug("PATH from shell. Line ${index + 1}. [$line]")
                    }
                    // Blank lines are skipped, each remaining line is split like PATH, and
                    // directories that do not exist are dropped.
                    lines.filter { line -> line.isNotBlank() }.flatMap { line ->
                        split(line)
                    }.filter { path -> fileSystem.exists(path) }.also { paths ->
                        Logger.info("PATH from shell. Paths:\n  ${paths.joinToString("\n  ")}")
                    }
                }
            }
        } catch (e: Exception) {
            // A timeout or a failure to start lands here, and the empty result leaves the
            // inherited PATH unchanged after the merge.
            Logger.warn(e,"PATH from shell. Failed to get PATH from shell Toolbox PID=${getCurrentProcessPid()}")
            emptyList()
        }
    }

    private fun readOutputLines(process: Process): List<String> {
        return try {
            runBlocking {
                // Read outside this block: a background process started by the rc files keeps the
                // output open after the shell has ended, and a blocked read ignores the timeout.
                val lines = CoroutineScope(Dispatchers.IO).async { process.inputStream.bufferedReader().readLines() }
                withTimeout(executionTimeout) { lines.await() }
            }
        } finally {
            // The shell is killed whether the read finished or timed out.
            process.destroyForcibly()
        }
    }

    /**
     * An existing absolute path is returned as is; otherwise each PATH directory is checked in
     * order. On Windows, "git" in C:\bin tries git.com, git.exe, git.bat and git.cmd before plain
     * git.
     */
    override fun findExecutable(executable: String): Path? {
        executable.toPath().let {
            if (it.isAbsolute && fileSystem.exists(it)) { // executable is an absolute path
                return it
            }
        }
        for (p in path) {
            if (os == Os.Windows) {
                for (ext in pathExtensions) {
                    val pathWithExt = p.resolve(executable + ext)
                    if (fileSystem.exists(pathWithExt)) {
                        return pathWithExt
                    }
                }
            }
            val pathWithoutExt = p.resolve(executable)
            if (fileSystem.exists(pathWithoutExt)) {
                return pathWithoutExt
            }
        }
        return null
    }

    override operator fun get(name: String): String? {
        // Reads the process environment, so the merged shell PATH is not seen here.
        return System.getenv(name)
    }

    companion object
}
