package com.jetbrains.toolbox.interop

/** What happens to a child process's stdout or stderr. */
sealed interface ProcessOutputHandler {
  /** The output is thrown away. */
  data object Discard : ProcessOutputHandler

  /** Each line of the output is handed to [onLine] on a reader thread. */
  open class ReadLineByLine(private val handler: (String) -> Unit) : ProcessOutputHandler {
    fun onLine(line: String) = handler(line)
  }
}
