/*
 * Implements ProcessRunner by handing blocking runs to ProcessesRunnerBlocking and detached
 * launches to ProcessesRunnerFork, and builds the waiting and termination helpers on
 * java.lang.ProcessHandle. Both blocking overloads pass an empty byte array as input, so the child
 * gets no stdin data. runProcessCancellable ties a forked child's lifetime to a coroutine and
 * destroys the child on cancellation. waitForPid blocks a non-main thread until a pid exits and
 * can kill the process after the timeout.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerBlocking
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerFork
import com.jetbrains.toolbox.platform.os.process.model.Pid
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.suspendCancellableCoroutine
import okio.Path
import org.tinylog.kotlin.Logger

object Processes : ProcessRunner {

  override fun executeProcessAndWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    handleOut: ProcessOutputHandler,
    handleErr: ProcessOutputHandler,
    additionalEnvironment: Map<String, String>,
    timeout: Duration
  ) {
    ProcessesRunnerBlocking.executeProcessWithInputAndWait(
      path,
      arguments,
      workingDir,
      byteArrayOf(),
      additionalEnvironment,
      timeout,
      handleOut,
      handleErr
    )
  }

  override fun executeProcessAndWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    additionalEnvironment: Map<String, String>,
    timeout: Duration
  ) {
    ProcessesRunnerBlocking.executeProcessWithInputAndWait(
      path,
      arguments,
      workingDir,
      byteArrayOf(),
      additionalEnvironment,
      timeout
    )
  }

  /**
   * The okio overload only converts the working directory to File; a null directory stays null and
   * is passed through unchanged.
   */
  fun forkProcessNoWait(
    path: File,
    arguments: List<String>,
    workingDir: Path?,
    additionalEnvironment: Map<String, String> = mapOf(),
    runAs: RunAsMode = RunAsMode.RunAsUser,
    onOutput: ProcessOutputHandler = ProcessOutputHandler.Discard,
    onError: ProcessOutputHandler = ProcessOutputHandler.Discard
  ): ProcessHandle? {
    return forkProcessNoWait(
      path,
      arguments,
      workingDir?.toFile(),
      additionalEnvironment,
      runAs,
      onOutput,
      onError
    )
  }

  override fun forkProcessNoWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    additionalEnvironment: Map<String, String>,
    runAs: RunAsMode,
    onOutput: ProcessOutputHandler,
    onError: ProcessOutputHandler
  ): ProcessHandle? {
    return ProcessesRunnerFork.forkProcessNoWait(
      path,
      arguments,
      workingDir,
      additionalEnvironment,
      runAs,
      onOutput,
      onError
    )
  }

  /**
   * True when a running process was started from one of the [data] paths (its executable lies
   * under one of them).
   */
  override fun scanForProcessesFromPath(data: List<String>): Boolean =
    ProcessHandle.allProcesses().anyMatch { process ->
      process.info().command().map { command -> data.any { command.startsWith(it) } }.orElse(false)
    }

  /**
   * Returns false when no process with this pid exists at call time. Otherwise block runs later,
   * once, on whatever thread completes the onExit future, and this method does not wait for it.
   */
  override fun onProcessTermination(pid: Long, block: () -> Unit): Boolean {
    val handle = ProcessHandle.of(pid).orElse(null)
    if (handle == null) {
      return false
    }

    handle.onExit().thenRun { block() }

    return true
  }

  override suspend fun runProcessCancellable(
    path: Path,
    arguments: List<String>,
    onOutput: ProcessOutputHandler,
    onError: ProcessOutputHandler
  ) {
    // Launches with no working directory, no extra environment and the fork runner's default run
    // mode. A failed launch, or a process with no handle, returns at once as though it had
    // finished.
    val process = ProcessesRunnerFork.forkProcessNoWait(
      path.toFile(),
      arguments,
      null,
      emptyMap(),
      onOutput,
      onError
    )

    if (process == null) {
      return
    }

    val processHandle = process.toHandle() ?: return

    // Suspends until the onExit future completes. Cancelling the coroutine destroys the child and
    // cancels the future, so the thenRun resume cannot fire afterwards.
    return suspendCancellableCoroutine { continuation ->
      processHandle.onExit()?.apply {
        thenRun { continuation.resume(Unit) }

        continuation.invokeOnCancellation {
          processHandle.destroy()
          cancel(true)
        }
      } ?: continuation.resumeWithException(IllegalStateException("onExit is null"))
    }
  }


  override fun waitForPid(pid: Pid, timeout: Duration, killOnTimeout: Boolean) {
    // Blocks on the exit future, so it must not run on the main thread.
    assertNotMainThread()
    // A pid that cannot be opened, or a process that is no longer alive, counts as finished and
    // returns without error.
    val handle = ProcessHandle.of(pid.value).orElse(null)
    if (handle == null) {
      Logger.debug("Unable to open process $pid, assuming it's already finished")
      return
    }
    if (!handle.isAlive) {
      Logger.debug("Process $pid is not alive")
      return
    }
    try {
      // The wait is truncated to whole milliseconds, e.g. a timeout of 1.9 ms waits 1 ms.
      handle.onExit().get(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
      Logger.debug("Process $pid was finished")
    } catch (e: TimeoutException) {
      Logger.debug("Timeout waiting for process $pid to finish in ${timeout}")
      if (killOnTimeout) {
        Logger.debug("Killing process $pid")
        // After the forced kill, join waits without limit for the exit. The recursive call then
        // re-checks with a 10 ms budget and killOnTimeout false, so a process that is still alive
        // raises an error instead of looping.
        ProcessHandle.of(pid.value).ifPresent {
          with(it) {
            destroyForcibly()
            onExit().join()
          }
        }
        return waitForPid(pid, 10.milliseconds, false)
      } else {
        error("Timeout waiting for process PID=${pid.value} to finish")
      }

    } catch (t: ExecutionException) {
      // A failure inside the exit future is logged and rethrown as IllegalStateException through
      // error.
      val msg = "Unexpected exception waiting for $pid to complete. $t"
      Logger.debug(t, msg)
      error(msg)
    }
  }
}
