/*
 * Runs an external program synchronously. It sets up the user environment and output redirection,
 * and starts a reader thread for each line-by-line handler. It then writes the whole input to
 * stdin and closes it, and waits with an optional timeout. Finally it joins the readers and checks
 * the exit code. A timeout or a non-zero exit code is raised as IllegalStateException.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.app.os.AdvancedOsInfo
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import org.tinylog.kotlin.Logger

/** Runs a process to its end: [input] goes to its stdin, its output to the handlers. */
object ProcessesRunnerBlocking {
  /**
   * @param timeout how long to wait before the process is killed; Duration.ZERO waits forever
   * @throws IllegalStateException when the process times out or exits with a non-zero code
   */
  fun executeProcessWithInputAndWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    input: ByteArray,
    additionalEnvironment: Map<String, String>,
    timeout: Duration,
    handleOut: ProcessOutputHandler = ProcessOutputHandler.Discard,
    handleErr: ProcessOutputHandler = ProcessOutputHandler.Discard,
  ) {
    // The call blocks until the process ends, so it must not run on the main thread.
    assertNotMainThread()
    Logger.info("Executing '$path' with $arguments")
    val builder = ProcessBuilder(listOf(path.path) + arguments).directory(workingDir)
    ProcessRunnerEnvironment.prepareUserEnvironment(builder, Os.current, additionalEnvironment)
    ProcessesRunnerUtil.setUpIORedirection(builder, handleOut, handleErr)
    val process = builder.start()
    val processName = "[${path.name}]-${process.pid()}"
    val charset = AdvancedOsInfo.current.systemCharset
    // Reader threads start only for ReadLineByLine handlers. They run before stdin is written, so
    // output is being drained while the child reads its input.
    val readers = listOfNotNull(
      (handleOut as? ProcessOutputHandler.ReadLineByLine)?.let {
        ProcessesRunnerUtil.readThread(charset, processName, "stdout", process, { p -> p.inputStream }, ProcessesRunnerUtil.safeHandler(processName, it::onLine))
      },
      (handleErr as? ProcessOutputHandler.ReadLineByLine)?.let {
        ProcessesRunnerUtil.readThread(charset, processName, "stderr", process, { p -> p.errorStream }, ProcessesRunnerUtil.safeHandler(processName, it::onLine))
      },
    )
    // Closing stdin after writing signals end of input, which a program reading until EOF needs in
    // order to finish.
    process.outputStream.use { it.write(input) }
    val finished = if (timeout == Duration.ZERO) {
      process.waitFor()
      true
    } else {
      // Example: a timeout of 30 seconds waits at most 30000 ms and gives false if the process is
      // still running.
      process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    }
    if (!finished) {
      // On a timeout the process is killed and the method throws without joining the readers.
      process.destroyForcibly()
      error("Process $processName did not finish in $timeout")
    }
    // The readers are joined before the exit check, so every output line is handled before the
    // method returns or throws.
    readers.forEach { it.join() }
    check(process.exitValue() == 0) { "Process $processName exited with code ${process.exitValue()}" }
  }
}
