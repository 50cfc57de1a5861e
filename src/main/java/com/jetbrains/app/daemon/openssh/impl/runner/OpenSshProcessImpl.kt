/*
 * Runs an ssh command as a child process and turns its stderr into a stream of typed SSH events
 * and accumulated errors. Construction starts the process at once and launches two coroutines in
 * the given scope. One reads stderr line by line and publishes events. The other collects those
 * events and appends every SshError to a state flow. Stdout and stderr are exposed as flows, and
 * stdin is written by the consumeInput methods and ended by closeInput.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ForwardedPort
import com.jetbrains.app.daemon.openssh.SshError
import com.jetbrains.app.daemon.openssh.SshEvent
import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.app.daemon.openssh.impl.util.FinishMarkedSharedFlow
import com.jetbrains.app.daemon.openssh.impl.util.InputStreamRepeatableFlow
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.warn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import java.io.InputStream

/**
 * The process belongs to this object and starts inside the constructor, so creating an instance
 * already runs the command; close, isFinished and awaitFinished all act on that one process.
 */
class OpenSshProcessImpl(
  override val id: String,
  override val command: Array<String>,
  override val dynamicForwardingPort: Int?,
  private val localForwardingPorts: List<ForwardedPort>,
  processBuilder: ProcessBuilder,
  private val sshAgentConflict: SshError.SshAgentConflict?,
  scope: CoroutineScope
) : SshProcess {
  private val process = processBuilder.start()

  private val stdout = InputStreamRepeatableFlow("${process.pid()} stdout", process.inputStream)
  private val stderr = InputStreamRepeatableFlow("${process.pid()} stderr", process.errorStream)
  /**
   * Written only by eventsJob, through onNext for each event and a final onFinish, and read by
   * launchErrorJob and by callers of events.
   */
  internal val eventSharedFlow = FinishMarkedSharedFlow<SshEvent>(20)
  internal val errorStateFlow = MutableStateFlow<List<SshError>>(emptyList())
  /**
   * Holds the first capture group of the most recent AUTH_START_REGEX match and stays null until
   * such a line appears.
   */
  internal val currenAuthHost = MutableStateFlow<String?>(null) // to report in hostVerificationError

  init {
    launchErrorJob(scope)
    eventsJob(scope)
  }

  override val isFinished: Boolean
    get() = !process.isAlive

  override suspend fun awaitFinished(): Int {
    // Suspends until onExit completes instead of blocking a thread, then reads the exit code of
    // the finished process.
    return process.onExit().await().exitValue()
  }

  /**
   * Blocks until the source reaches end of stream, copying at most 0x4000 (16384) bytes per read
   * and flushing after each chunk so ssh receives the data straight away.
   */
  override fun consumeInput(input: InputStream) {
    while (true) {
      val buf = ByteArray(0x4000)

      val read = input.read(buf)
      if (read == -1) break
      process.outputStream.write(buf, 0, read)
      process.outputStream.flush()
    }
  }

  override fun consumeInput(array: ByteArray) {
    process.outputStream.write(array)
    process.outputStream.flush()
  }

  /**
   * Closing stdin gives the ssh process end of input; later consumeInput calls will then fail to
   * write.
   */
  override suspend fun closeInput() {
    process.outputStream.close()
  }

  override suspend fun getOutput(): Flow<String> {
    return stdout.flow
  }

  override suspend fun getErrorOutput(): Flow<String> {
    return stderr.flow
  }

  /**
   * destroy asks the process to terminate normally, while destroyForcibly kills it outright.
   */
  override fun close(forcefully: Boolean) {
    if (forcefully)
      process.toHandle().destroyForcibly()
    else
      process.toHandle().destroy()
  }

  override val events: Flow<SshEvent>
    get() = eventSharedFlow.flow

  override val errors: StateFlow<List<SshError>>
    get() = errorStateFlow.asStateFlow()

  /**
   * For each stderr line it emits any matched error first, then the raw OutputEvent, then
   * AuthenticationStarted when authentication begins. The agent conflict is emitted only after
   * stderr ends normally. The finally block marks the flow finished even on failure or
   * cancellation.
   */
  private fun eventsJob(scope: CoroutineScope) {
    scope.launch {
      try {
        stderr.flow.collect {
          val errorEvent = findError(it)
          if (errorEvent != null)
            eventSharedFlow.onNext(errorEvent)

          eventSharedFlow.onNext(SshEvent.OutputEvent(it))
          val authStart = AUTH_START_REGEX.find(it)
          if (authStart != null) {
            // For "Authenticating to host:22 as 'user'", group 1 is "host:22", which findError
            // later reports for host key failures.
            currenAuthHost.value = authStart.groupValues[1]
            val method = AUTH_METHOD_REGEX.find(it)
            // The method name comes from the same line only, so a line without "Next
            // authentication method:" is reported as "unknown".
            if (method != null) eventSharedFlow.onNext(SshEvent.AuthenticationStarted(method.groupValues[1]))
            else eventSharedFlow.onNext(SshEvent.AuthenticationStarted("unknown"))
          }
        }

        sshAgentConflict?.let { eventSharedFlow.onNext(it) }
      }
      finally
      {
        eventSharedFlow.onFinish()
      }
    }
  }

  /**
   * Errors are appended in arrival order with no deduplication, so the same error seen twice
   * appears twice in the list.
   */
  private fun launchErrorJob(scope: CoroutineScope) {
    scope.launch {
      eventSharedFlow.flow.collect {
        if (it is SshError)
          errorStateFlow.update { errors -> errors + it }
      }
    }
  }

  /**
   * Every pattern is tested against the line, but only the first non-null result in the order of
   * listOfNotNull is returned. A line containing both "Network is unreachable" and "Connection
   * refused" therefore yields HostUnreachable.
   */
  internal fun findError(line: String): SshError? {
    val unresolvedHostname = Regex("Could not resolve hostname (.*): (.*)").find(line)
      ?.let { SshError.UnresolvedHostname(it.groupValues[1], it.groupValues[2]) }

    val authFailure = if ("Too many authentication failures" in line) SshError.AuthenticationError else null

    val portWasInUse = if ("Network is unreachable" in line) SshError.HostUnreachable else null
    val connectionRefused = if ("Connection refused" in line) SshError.ConnectionRefused else null
    // Each string is compiled as a regex, so "Connection to (.*) closed by remote host" matches
    // any host, and every match maps to ConnectionRefused.
    val connectionReset = if (listOf(
        "Connection closed by remote host",
        "Connection to (.*) closed by remote host",
        "Connection reset by peer").any{it.toRegex().containsMatchIn(line)})
      SshError.ConnectionRefused
    else
      null

    val tooOpen = Regex("Load key \"(.*)\": bad permissions").find(line)?.let { SshError.TooWidePermissions(it.groupValues[1]) }
    val saveForLater = if( "debug1: No more authentication methods to try." in line) SshError.AuthenticationError else null
    val identityNotAccessible = Regex("Identity file (.*) not accessible: (.*)").find(line)?.let {
      SshError.InaccessibleFile("key", it.groupValues[1], it.groupValues[2])
    }
    val keyNotExist = Regex("no such identity: (.*): (.*)").find(line)?.let {
      SshError.InaccessibleFile("key", it.groupValues[1], it.groupValues[2])
    }
    val configNotAccessibleFile = Regex("Can't open user config file (.*): (.*)").find(line)?.let {
      SshError.InaccessibleFile("config", it.groupValues[1], it.groupValues[2])
    }
    val hostVerificationError = if (listOf(
        Regex("Host key verification failed"),
        Regex("Someone could be eavesdropping on you right now \\(man-in-the-middle attack\\)!"),
        Regex("Port forwarding is disabled to avoid man-in-the-middle attacks")
      ).any { it.containsMatchIn(line) }) {
      val host = currenAuthHost.value
      if (host == null) {
        warn(Logger, "Got Host key verification failed error but there's no authentication session present")
      }
      // When no authentication line has been seen, the host is reported as the literal text
      // "null".
      SshError.HostKeyVerificationFailed(host ?: "null")
    } else
      null


    return listOfNotNull(
      unresolvedHostname,
      authFailure,
      portWasInUse,
      connectionRefused,
      connectionReset,
      tooOpen,
      saveForLater,
      identityNotAccessible,
      keyNotExist,
      configNotAccessibleFile,
      hostVerificationError
    ).firstOrNull()
  }

  companion object {
    /**
     * Each pattern joins its alternatives with "|", so a line that contains any one alternative
     * produces a match.
     */
    val ASKPASS_REQUESTED = "read_passphrase: requested to askpass|read_passphrase: can't open /dev/tty".toRegex()

    private val AUTHENTICATION_FAILED = "Permission denied|bad passphrase given, try again".toRegex()
    private val AUTH_START_REGEX = "Authenticating to (.*) as '(.*)'".toRegex()
    private val AUTH_METHOD_REGEX = "Next authentication method: (.*)".toRegex()
    private val CONNECTION_TIMED_OUT = "ssh: connect to host (.*): Connection timed out".toRegex()
    private val CONNECTION_TIMED_OUT2 = "ssh: connect to host (.*): Operation timed out".toRegex()
  }
}
