/*
 * Runs a header script on the IO dispatcher and turns its JSON stdout into a
 * DynamicHeadersScriptDto wrapped in a Result. The path is expanded, then started directly or, for
 * .ps1 files on Windows, through PowerShell. Stdout and stderr are read concurrently, stdout is
 * decoded, and then the exit code decides success. Ordinary failures become Result.failure and are
 * logged, with stderr where it is read. Cancellation kills the process and is rethrown.
 */
package com.jetbrains.toolbox.network.dynamicHeaders

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.platform.os.win.utils.PowershellFinder
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.decodeFromStream
import org.tinylog.kotlin.Logger

fun defaultScriptExecutor(powershellFinder: PowershellFinder?): suspend (String) -> Result<DynamicHeadersScriptDto> = { executablePath ->
    withContext(Dispatchers.IO) {

        // Stderr only feeds log messages, so a failed read yields a fixed placeholder instead of
        // failing the run.
        fun readErrorOutput(process: Process): String = try {
            process.errorStream.bufferedReader().readText()
        } catch (_: Exception) {
            "Unknown error output"
        }

        val expandedExecutablePath = ExpandablePath(executablePath).expanded.toString()

        val command = buildList {
            // Only .ps1 scripts on Windows run through PowerShell; everything else is started
            // directly. Both get the expanded path.
            when (Os.isWindows() && executablePath.endsWith(".ps1")) {
                true -> {
                    // A null finder or a null location ends the whole call with a failure before
                    // any process is started.
                    powershellFinder?.getLocation()?.let {
                        add(it)
                        add("-NoLogo")
                        add("-NoProfile")
                        add("-NonInteractive")
                        add("-File")
                        add(expandedExecutablePath)
                    } ?: run {
                        Logger.warn("Failed to find PowerShell executable path for script execution")
                        return@withContext Result.failure(IllegalStateException("Failed to find PowerShell"))
                    }
                }

                false -> {
                    add(expandedExecutablePath)
                }
            }
        }

        // Errors from start, such as an IOException for a file that cannot be run, are returned as
        // a failure without any retry.
        val process = try {
            ProcessBuilder(command).start()
        } catch (ex: Exception) {
            Logger.error(ex, "Error starting dynamic custom header generator")
            return@withContext Result.failure(ex)
        }

        // Both streams are drained side by side, so a script writing much to either never blocks,
        // and the reads are awaited, so a cancellation reaches the call while they block.
        val stderr = async { readErrorOutput(process) }
        // runCatching keeps a read error inside the deferred, so getOrThrow rethrows it in the
        // awaiting code, where the decode catch handles it.
        val stdout = async { runCatching { process.inputStream.readBytes() } }

        try {
            val dto: DynamicHeadersScriptDto = try {
                // Stdout is read and decoded in full before the exit code is checked.
                jsonx.decodeFromStream(stdout.await().getOrThrow().inputStream())
            } catch (ex: CancellationException) {
                // Killing the process closes its pipes, which frees the blocked readers.
                // Rethrowing lets cancellation carry on.
                process.destroyForcibly()
                Logger.error("Dynamic custom header generator was cancelled (likely timed out)")
                throw ex
            } catch (ex: Exception) {
                // Decoding or reading failed, so the exit code and stderr are collected here only
                // for the log. runInterruptible lets cancellation interrupt the blocking wait.
                val exitCode = runInterruptible { process.waitFor() }
                val errorOutput = stderr.await()
                Logger.error(
                    ex,
                    "Error while executing dynamic custom header generator. Exit code: $exitCode. Stderr: $errorOutput"
                )
                return@withContext Result.failure(ex)
            }

            // A script that prints valid JSON but exits with 1 still fails, and its decoded
            // headers are dropped.
            val exitCode = runInterruptible { process.waitFor() }
            if (exitCode != 0) {
                val errorOutput = stderr.await()
                val failureMessage = "Dynamic custom header generator exited with code $exitCode. Stderr: $errorOutput"
                Logger.error(failureMessage)
                return@withContext Result.failure(RuntimeException(failureMessage))
            }

            Result.success(dto)
        } catch (ex: CancellationException) {
            process.destroyForcibly()
            Logger.error("Dynamic custom header generator was cancelled (likely timed out)")
            throw ex
        } catch (ex: Exception) {
            process.destroyForcibly()
            Logger.error(ex, "Error executing dynamic custom header generator")
            Result.failure(ex)
        }
    }
}
