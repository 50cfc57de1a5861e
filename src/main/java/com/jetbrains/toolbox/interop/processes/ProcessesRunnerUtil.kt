package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import java.io.InputStream
import java.nio.charset.Charset
import kotlin.concurrent.thread
import org.tinylog.kotlin.Logger

internal object ProcessesRunnerUtil {
  /** Discarded output goes nowhere; output read line by line comes through a pipe. */
  fun setUpIORedirection(builder: ProcessBuilder, onOutput: ProcessOutputHandler, onError: ProcessOutputHandler) {
    builder.redirectOutput(onOutput.redirect())
    builder.redirectError(onError.redirect())
  }

  private fun ProcessOutputHandler.redirect() = when (this) {
    ProcessOutputHandler.Discard -> ProcessBuilder.Redirect.DISCARD
    is ProcessOutputHandler.ReadLineByLine -> ProcessBuilder.Redirect.PIPE
  }

  /** A daemon thread that hands each line of the stream to [callback] until the stream ends. */
  fun readThread(
    encoding: Charset,
    processName: String,
    threadName: String,
    process: Process,
    streamGetter: (Process) -> InputStream,
    callback: (String) -> Unit,
  ): Thread = thread(isDaemon = true, name = "$processName $threadName") {
    streamGetter(process).bufferedReader(encoding).useLines { lines -> lines.forEach(callback) }
  }

  /** [handler] with its failures logged, so a faulty handler doesn't stop the reading. */
  fun safeHandler(processName: String, handler: (String) -> Unit): (String) -> Unit = { line ->
    try {
      handler(line)
    } catch (t: Throwable) {
      Logger.warn(t, "Output handler of $processName failed")
    }
  }
}
