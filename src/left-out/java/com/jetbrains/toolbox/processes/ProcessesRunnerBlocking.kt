/*
 * Runs an external program to completion on the calling thread, writing a byte array to its stdin
 * and passing each stdout and stderr line to callbacks. Three daemon helper threads do the stream
 * work while the caller waits on the process. The wait uses an optional timeout, and the process
 * is force-killed if it is still alive afterwards. All helpers are joined before the exit code is
 * checked, and a start failure or a non-zero exit is passed to errorResult.
 */
package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.errorResult
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.tinylog.kotlin.Logger

object ProcessesRunnerBlocking {

  private val localizedStringsMessages: Array<String>

  // Decodes the message table from its two encoded blocks.
  init {
    val decoded = arrayOfNulls<String>(28)
    var count = 0
    var source = ""
    var sourceLength = source.length
    var chunkLength = 2
    var key = 29
    var index = -1
    var secondBlock = false
    while (true) {
      index++
      decoded[count++] = decode(key, unmask(source.substring(index, index + chunkLength)))
      index += chunkLength
      if (index < sourceLength) {
        chunkLength = source[index].code
        continue
      }
      if (secondBlock) {
        break
      }
      secondBlock = true
      source = ""
      sourceLength = source.length
      chunkLength = '1'.code
      key = 57
      index = -1
    }
    localizedStringsMessages = decoded as Array<String>
  }

  /**
   * Each run takes the next value from this counter, which starts at 42. The first process id gets
   * suffix 42, the next 43, so ids stay distinct across concurrent calls.
   */
  private val processCounter = AtomicLong(42L)

  /**
   * The semaphore is released as the first step of the new thread, so this returns only once the
   * task has begun. A throw from the task is logged under prefix plus name and never reaches the
   * caller. An interrupted wait interrupts the new thread but still returns it.
   */
  private fun thread(
    prefix: String,
    name: String,
    task: () -> Unit
  ): Thread {
    val monitor = Semaphore(0)
    val thread = kotlin.concurrent.thread(start = true, isDaemon = true, name = prefix + "" + name) {
      try {
        monitor.release()
        task.invoke()
      } catch (t: Throwable) {
        Logger.warn(t, prefix + name)
      }
    }
    try {
      monitor.acquire()
    } catch (e: InterruptedException) {
      Logger.warn(e, localizedStringsMessages[2] + prefix + localizedStringsMessages[26] + e.message)
      thread.interrupt()
    }
    return thread
  }

  /**
   * The reader runs until the stream reaches end of input, decoding with the given charset.
   */
  private fun readThread(encoding: Charset, processName: String, threadName: String, process: Process, streamGetter: (p: Process) -> InputStream, callback: (String) -> Unit): Thread {
    return thread(processName, threadName) {
      streamGetter(process).bufferedReader(encoding).forEachLine { line ->
        callback(line)
      }
    }
  }

  /**
   * Catches per line, so one failing callback call is logged and the later lines are still
   * delivered.
   */
  private fun safeHandler(prefix: String, suffix: String, anotherHandler: (String) -> Unit): (String) -> Unit {
    return { it: String ->
      try {
        anotherHandler(it)
      } catch (e: Throwable) {
        Logger.warn(e, prefix + suffix)
      }
    }
  }

  fun executeProcessWithInputAndWait(path: File,
                                     arguments: List<String>,
                                     workingDir: File?,
                                     input: ByteArray,
                                     additionalEnvironment: Map<String, String>,
                                     timeout: Long,
                                     onOutput: (String) -> Unit = {},
                                     onError: (String) -> Unit = {}) {
    // The joined string is used only in log and error text; the command gets the arguments
    // separately.
    arguments.joinToString("").let { args ->
      Logger.info(localizedStringsMessages[10] + path + localizedStringsMessages[15] + args)
      val proc = ProcessBuilder().also {
        ProcessRunnerEnvironment.prepareUserEnvironment(it, additionalEnvironment)
        workingDir?.let { wd -> it.directory(wd) }
        // Stderr stays separate from stdout so each goes to its own callback.
        it.redirectError(ProcessBuilder.Redirect.PIPE)
        it.redirectInput(ProcessBuilder.Redirect.PIPE)
        it.redirectOutput(ProcessBuilder.Redirect.PIPE)
        it.redirectErrorStream(false)
        it.command(path.path, *arguments.toTypedArray())
      }.let {
        try {
          it.start()
        } catch (e: Throwable) {
          Logger.debug(e, localizedStringsMessages[22] + path + localizedStringsMessages[3] + args + localizedStringsMessages[17] + e.message)
          errorResult(localizedStringsMessages[5] + e.message, e)
        }
      }
      val processId = "${path.name}${localizedStringsMessages[0]}${processCounter.getAndIncrement()}"
      val encoding = OS.systemCharset
      Logger.debug(localizedStringsMessages[2] + processId + localizedStringsMessages[14] + encoding + localizedStringsMessages[19])
      // The stdin writer closes the stream after writing, so the child sees end of input.
      listOf<Thread>(
        thread(processId, localizedStringsMessages[6]) {
          proc.outputStream.use { stdin ->
            stdin.write(input)
            stdin.flush()
          }
        },
        readThread(encoding, processId, localizedStringsMessages[4], proc, { p -> p.inputStream }, safeHandler(processId, localizedStringsMessages[23], onOutput)),
        readThread(encoding, processId, localizedStringsMessages[1], proc, { p -> p.errorStream }, safeHandler(processId, localizedStringsMessages[25], onError))
      ).let { listOfBlockingThreads ->
        try {
          try {
            // A timeout of zero or less waits without limit. Otherwise it is in milliseconds, and
            // an expiry is only logged.
            if (timeout <= 0) {
              proc.waitFor()
            } else if (!proc.waitFor(timeout, TimeUnit.MILLISECONDS)) {
              Logger.debug(localizedStringsMessages[12])
            }
          } catch (e: Throwable) {
            Logger.warn(e, localizedStringsMessages[7] + e.message)
          }
          // This kills a process still running after a timeout or a failed wait, and waits for it.
          // Otherwise exitValue would throw IllegalThreadStateException.
          if (proc.isAlive) {
            proc.destroyForcibly().waitFor()
          }
          proc.exitValue()
        } finally {
          // Joining every helper means no callback runs after this method returns.
          listOfBlockingThreads.let {
            it.forEach { it.interrupt() }
            it.forEach { it.join() }
          }
        }
      }.also {
          exitCode ->
        Logger.debug(localizedStringsMessages[2] + processId + localizedStringsMessages[27] + exitCode)
        // Only a zero exit code returns normally.
        if (exitCode != 0) {
          errorResult(localizedStringsMessages[18] + exitCode)
        }
      }
    }
  }

  private fun unmask(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x1f).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 43
        1 -> 59
        2 -> 10
        3 -> 11
        4 -> 112
        5 -> 108
        else -> 31
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
