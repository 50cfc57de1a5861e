package com.jetbrains.toolbox.interop

import org.tinylog.kotlin.Logger

/** What happens to a child process's stdout or stderr. */
sealed interface ProcessOutputHandler {
  /** The output is thrown away. */
  data object Discard : ProcessOutputHandler

  /** Each line of the output is handed to [onLine] on a reader thread. */
  open class ReadLineByLine(private val handler: (String) -> Unit) : ProcessOutputHandler {
    fun onLine(line: String) = handler(line)
  }
}

/** Output read line by line into the log, each line also handed to [onLine]. */
fun logOutput(onLine: (String) -> Unit = {}): ProcessOutputHandler = ProcessOutputHandler.ReadLineByLine { line ->
  Logger.info(line)
  onLine(line)
}
