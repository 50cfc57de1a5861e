/*
 * Starts external processes off the main thread without waiting for them to finish. The plain
 * overload fills a ProcessBuilder with the prepared user environment, sets up stream redirection,
 * starts the process and attaches one reader thread per line-by-line output handler. The RunAsMode
 * overload either forwards to that overload or, for administrator mode on Windows, hands the
 * launch to Win32Integration, which accepts only discarded output.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.app.os.AdvancedOsInfo
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.interop.Win32Integration
import org.tinylog.kotlin.Logger
import java.io.File
import java.util.concurrent.atomic.AtomicLong

object ProcessesRunnerFork {

  fun forkProcessNoWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    additionalEnvironment: Map<String, String>,
    onOutput: ProcessOutputHandler,
    onError: ProcessOutputHandler,
  ): Process? {
    assertNotMainThread()
    Logger.info("Executing '$path' with $arguments")

    val builder = ProcessBuilder()
    ProcessRunnerEnvironment.prepareUserEnvironment(builder, Os.current, additionalEnvironment)

    val command = arrayOf(path.path, *arguments.toTypedArray())
    builder.command(*command)
    builder.directory(workingDir)
    // Redirection has to be set before start(), because the builder's settings are read only when
    // the process is created.
    ProcessesRunnerUtil.setUpIORedirection(builder, onOutput, onError)

    val process = try {
      builder.start()
    }
    catch (t: Throwable) {
      Logger.error(t, "Failed to start process $path with $arguments. ${t.message}")
      errorResult("Creating process failed")
    }

    // Reader threads get names like [tool.exe]-42; the shared counter starts at 42 and goes up by
    // one for each process started, even across threads.
    val processName = "[${path.name}]-${processCounter.getAndIncrement()}"
    val charset = AdvancedOsInfo.current.systemCharset

    if (onOutput is ProcessOutputHandler.ReadLineByLine) {
      ProcessesRunnerUtil.readThread(charset, processName, "stdout", process, { it.inputStream }, ProcessesRunnerUtil.safeHandler(processName, onOutput::onLine))
    }

    if (onError is ProcessOutputHandler.ReadLineByLine) {
      ProcessesRunnerUtil.readThread(charset, processName, "stderr", process, { it.errorStream }, ProcessesRunnerUtil.safeHandler(processName, onError::onLine))
    }

    // Closing stdin right away means the child gets end-of-file on any read from standard input
    // instead of waiting for input that never comes.
    process.outputStream.close()

    Logger.info("Process '$path' with $arguments successfully started with PID: ${process.pid()}")

    return process
  }

  @Suppress("SameParameterValue")
  fun forkProcessNoWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    additionalEnvironment: Map<String, String>,
    runAs: RunAsMode,
    onOutput: ProcessOutputHandler,
    onError: ProcessOutputHandler,
  ): ProcessHandle? {
    assertNotMainThread()

    return if (runAs == RunAsMode.RunAsAdministrator) {
      if (!Os.isWindows()) {
        errorResult("Run As Administrator is not supported on non-Windows OS")
      }

      if (onOutput is ProcessOutputHandler.Discard && onError is ProcessOutputHandler.Discard) {
        Logger.debug("Running under elevation $path $arguments in $workingDir")
        // With no explicit working directory, the executable's own parent directory is used.
        Win32Integration.runProcessElevated(path, arguments, workingDir ?: path.parentFile)
      }
      else {
        errorResult("Applying process output handlers for processes run as administrator is not supported")
      }
    }
    else {
      // The Process is converted to a ProcessHandle so both branches return the same type; a null
      // Process gives null.
      forkProcessNoWait(path, arguments, workingDir, additionalEnvironment, onOutput, onError)?.toHandle()
    }
  }

  private val processCounter = AtomicLong(42)
}
