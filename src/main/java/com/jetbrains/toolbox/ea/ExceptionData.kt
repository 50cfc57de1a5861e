/*
 * Captures a throwable as a plain data tree of message, class name, stack frames and cause chain,
 * and renders it back as stack trace text; sanitize clears unsanitized messages before rendering.
 */
package com.jetbrains.toolbox.ea

import com.jetbrains.app.logger.LoggedError

data class ExceptionData(
  val message: String,
  private val sanitized: Boolean,
  val className: String,
  private val stackTrace : List<StackTraceElementData>,
  val cause: ExceptionData?
) {
  /**
   * The sanitized flag is true only for a LoggedError that reports itself sanitized; causes are
   * converted recursively.
   */
  constructor(t: Throwable) :
    this(
      t.message ?: "",
      t is LoggedError && t.sanitized,
      t.javaClass.name,
      t.stackTrace.map { StackTraceElementData(it.className, it.methodName, it.fileName, it.lineNumber) },
      t.cause?.let(::ExceptionData)
    )

  /**
   * Returns a copy whose message is kept only when it is marked as sanitized,
   * applied recursively to the causes.
   */
  fun sanitize(): ExceptionData = copy(
    message = if (sanitized) message else "",
    cause = cause?.sanitize()
  )

  class StackTraceElementData(
    val className: String?,
    val methodName: String?,
    val fileName: String?,
    val lineNumber: Int
  )

  fun stackTraceToString(): String {
    val sb = StringBuilder()
    appendStacktraceString(sb)
    return sb.toString()
  }

  private fun appendStacktraceString(sb: StringBuilder) {
    appendHeader(sb)

    // Each frame is rebuilt as a StackTraceElement so its toString gives the usual frame format.
    stackTrace.forEach {
      sb.append("\tat ")
        .append(StackTraceElement(null, null, null, it.className, it.methodName, it.fileName, it.lineNumber))
        .append('\n')
    }
    if (cause != null) {
      sb.append("Caused by: ")
      cause.appendStacktraceString(sb)
    }
  }

  private fun appendHeader(sb: StringBuilder) {
    sb.append(className)
    // An empty message, including one cleared by sanitize, leaves only the class name on the
    // header line.
    if (message.isNotEmpty()) {
      sb.append(": ").append(message)
    }
    sb.append('\n')
  }
}
