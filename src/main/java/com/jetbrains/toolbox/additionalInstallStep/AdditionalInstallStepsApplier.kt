/*
 * Runs a tool's additional install steps one after another. Each step gets its own temp directory
 * and a fresh log directory. Every adjuster may then rewrite or drop the step, and each of its
 * commands passes through the adjusters before it runs, either through the tool's own launcher or
 * as a separate executable. Adjuster cleanup and deletion of the temp directory happen in a
 * finally block once the commands have been tried. Running a command blocks the calling thread and
 * is cancelled if its error output reports a missing license.
 */
package com.jetbrains.toolbox.additionalInstallStep

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField.*
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger
import kotlin.coroutines.coroutineContext

/**
 * Both functions compile to the same JVM signature, because the receiver becomes the first
 * parameter, so this name keeps them apart.
 */
@JvmName("applyAdditionalInstallStepsWith")
suspend fun Iterable<InstallStepAdjuster>.applyAdditionalInstallSteps(
    steps: List<AdditionalInstallStep>, tool: ToolInstance, processLauncher: ProcessLauncher, fileSystem: FileSystem, fileUtils: FileUtils,
) = applyAdditionalInstallSteps(this, steps, tool, processLauncher, fileSystem, fileUtils)

suspend fun applyAdditionalInstallSteps(
    adjusters: Iterable<InstallStepAdjuster>, steps: List<AdditionalInstallStep>,
    tool: ToolInstance, processLauncher: ProcessLauncher,
    fileSystem: FileSystem,
    fileUtils: FileUtils,
) {
    for (s in steps) {
        var step = s
        val temp = fileUtils.createTempDirectory("toolbox-temp").toOkioPath()
        // The name is a literal prefix, a random UUID, then local time as yyyyMMdd-HHmmss; the
        // UUID keeps names distinct when two steps start in the same second.
        val timeStamp = DateTimeFormatterBuilder()
            .appendLiteral("update-${UUID.randomUUID()}-")
            .appendValue(YEAR, 4)
            .appendValue(MONTH_OF_YEAR, 2)
            .appendValue(DAY_OF_MONTH, 2)
            .appendLiteral('-')
            .appendValue(HOUR_OF_DAY, 2)
            .appendValue(MINUTE_OF_HOUR, 2)
            .appendValue(SECOND_OF_MINUTE, 2)
            .toFormatter()
            .format(LocalDateTime.now())
        val logDirectory = logsDirectory.resolve(timeStamp)
        fileSystem.createDirectories(logDirectory)
        Logger.info("Using $logDirectory as log directory for post install step ${step.id}")
        // Once false, the step's commands are skipped, but later adjusters still see the step and
        // cleanup still runs.
        var preparationSuccessful = true
        // Adjusters run in iteration order, each receiving the step the previous one returned.
        for (adjuster in adjusters) {
            try {
                // An adjuster that gives no step drops it: its commands don't run.
                step = adjuster.adjustInstallStep(step, tool, temp, logDirectory) ?: run {
                    Logger.info("Post install step ${step.id} is not needed")
                    preparationSuccessful = false
                    // Keeps the last non-null step so later adjusters and cleanup still get one.
                    step
                }
            } catch (e: Exception) {
                Logger.error("Failed to prepare post install step: ${e.message}")
                preparationSuccessful = false
                // Only a required step aborts the whole run; an optional one just skips its
                // commands.
                if (step.required) {
                    throw e
                }
            }
        }
        try {
            if (preparationSuccessful) {
                for (c in step.getCommands()) {
                    var command: Command? = c
                    for (adjuster in adjusters) {
                        try {
                            // After any adjuster returns null the command stays null, later
                            // adjusters are bypassed by the safe call, and nothing is executed.
                            command = command?.let { adjuster.adjustInstallStepCommand(it, tool, temp) }
                        } catch (e: Exception) {
                            // Rethrows if this coroutine was cancelled, so cancellation is not
                            // logged away as an adjuster failure.
                            coroutineContext.ensureActive()
                            Logger.warn(e, "$adjuster failed, skipping")
                        }
                    }
                    try {
                        command?.let { executeCommand(it, tool, processLauncher, temp) }
                    } catch (e: Exception) {
                        // For an optional step, the loop carries on with its next command.
                        Logger.info("Failed to run post install step ${step.id} ${e.message}")
                        if (step.required) {
                            throw e
                        }
                    }
                }
            } else {
                Logger.warn("Post install step ${step.id} preparation failed, skipping")
            }
        } finally {
            // Each adjuster cleans up with the final step, even when a command threw.
            for (adjuster in adjusters) {
                try {
                    adjuster.cleanupInstallStep(step, logDirectory)
                } catch (e: Exception) {
                    coroutineContext.ensureActive()
                    Logger.warn(e, "$adjuster failed, skipping")
                }
            }
            fileSystem.deleteRecursively(temp)
        }
    }
}

private fun executeCommand(command: Command, tool: ToolInstance, processLauncher: ProcessLauncher, temp: Path) =
    runBlocking {
        // This scope shares the runBlocking job, so cancelling it from onError cancels the
        // interruptible block and interrupts the thread blocked in the launch.
        val customScope = CoroutineScope(this.coroutineContext)
        runInterruptible(customScope.coroutineContext) {
            // Token mappings for the $HOME and $TEMP placeholders, handed to getArguments.
            val mappings = mapOf(
                "\$HOME" to StandardPaths.home.toString(),
                "\$TEMP" to temp.toString()
            )
            val arguments = command.getArguments(mappings)
            // An empty executable means the arguments go to the tool itself. Its stdout is
            // discarded, and its stderr is read line by line into onError.
            if (command.executable.isEmpty()) {
                val parameters = ToolParameters.of(tool)
                processLauncher.launch(parameters,
                    ProcessParameters(
                        arguments, true, true, command.additionalEnvironmentVariables,
                        handleOut = ProcessOutputHandler.Discard, handleErr = ProcessOutputHandler.ReadLineByLine { message -> onError(customScope, message) })
                )
            } else {
                val potentialExe = command.executable.toPath()
                // A relative executable such as bin/x resolves under the installation directory,
                // which is also the working directory.
                val exePath = if (potentialExe.isAbsolute) potentialExe else tool.channel.installationDirectory.resolve(potentialExe)
                processLauncher.processes.executeProcessAndWait(
                    exePath.toFile(), arguments, tool.channel.installationDirectory.toFile(),
                    ProcessOutputHandler.Discard, ProcessOutputHandler.ReadLineByLine { message -> onError(customScope, message) }, command.additionalEnvironmentVariables
                )
            }
        }
    }

private fun onError(
    customScope: CoroutineScope,
    message: String
) {
    // Cancels the running command when the IDE reports a missing license
    if (message.contains("No valid license found")) {
        Logger.error("The IDE process has been terminated due to the absence of a valid license.")
        // The resulting cancellation surfaces from runBlocking as a CancellationException. The
        // caller's catch block handles it like any other failed command.
        customScope.cancel()
    }
}
