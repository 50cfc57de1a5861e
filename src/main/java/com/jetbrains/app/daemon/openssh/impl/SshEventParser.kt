/*
 * Turns a flow of ssh output lines into typed SshEvent values. Each line is tested against the
 * SshParserEventType patterns, and lines that match none are dropped. The returned flow keeps two
 * pieces of state: the host of the authentication session in progress, used to label host-key
 * failures, and a list of unresolved-hostname problems that waits for the matching error line.
 * Both are created once per toEventFlow call, not per collection, so collecting the same returned
 * flow twice shares them.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshEvent
import com.jetbrains.app.logger.warn
import com.jetbrains.app.daemon.openssh.SshError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

private val LOG = Logger.tag("daemon-ssh")

object SshEventParser {
  fun Flow<String>.toEventFlow(): Flow<SshEvent> {
    var currentAuthHost: String? = null

    // Unresolved hostname problems are accumulated until the matching error line arrives
    val unresolvedHostProblems = mutableListOf<SshError.UnresolvedHostname>()

    return flow {
      this@toEventFlow.collect {
        // Lines that match no pattern produce no event.
        val event = it.toParserEvent() ?: return@collect
        when (event.type) {
          SshParserEventType.AuthenticationStarted -> {
            val started = SshEvent.AuthenticationStarted(
              event[1], event[2]
            )
            // Remembered so that a later host-key failure can name its host; it is reset when
            // authentication finishes.
            currentAuthHost = started.host
            emit(started)
          }
          SshParserEventType.AuthenticationFinished -> {
            val finished = SshEvent.AuthenticationFinished
            currentAuthHost = null
            emit(finished)
          }
          SshParserEventType.AuthenticationMethodStarted -> {
            val started = SshEvent.AuthenticationMethodStarted(event[1])
            emit(started)
          }
          SshParserEventType.AskpassRequested -> emit(SshEvent.AskpassRequested)
          SshParserEventType.AuthenticationFailed -> emit(SshEvent.AuthenticationFailed)
          SshParserEventType.ForwardingProhibited -> emit(SshEvent.SshErrorEvent(SshError.ForwardingProhibited))
          SshParserEventType.ConnectionTimeout,
          SshParserEventType.ConnectionTimeout2,
            -> emit(SshEvent.SshErrorEvent(SshError.ConnectionTimeout))

          SshParserEventType.UnresolvedHostnameProblem -> {
            // Held back rather than emitted; if no UnresolvedHostnameError line follows, these
            // problems are never emitted.
            unresolvedHostProblems.add(SshError.UnresolvedHostname(event[1], event[2]))
          }
          SshParserEventType.UnresolvedHostnameError -> {
            // Flushes every held problem in arrival order, then clears the list so that a later
            // error line does not emit them again.
            unresolvedHostProblems.forEach { emit(SshEvent.SshErrorEvent(it)) }
            unresolvedHostProblems.clear()
          }

          SshParserEventType.TooManyAuthenticationFailures,
          SshParserEventType.NoMoreAuthenticationMethods,
            -> {
            emit(SshEvent.SshErrorEvent(SshError.AuthenticationError))
          }

          SshParserEventType.HostUnreachable -> emit(SshEvent.SshErrorEvent(SshError.HostUnreachable))
          SshParserEventType.ConnectionRefused,
          SshParserEventType.ConnectionClosed,
            -> emit(SshEvent.SshErrorEvent(SshError.ConnectionRefused))

          SshParserEventType.TooWidePermissions -> emit(SshEvent.SshErrorEvent(SshError.TooWidePermissions(event[1])))
          SshParserEventType.InaccessibleKey,
          SshParserEventType.InaccessibleKey2,
            -> emit(SshEvent.SshErrorEvent(SshError.InaccessibleFile("key", event[1], event[2])))

          SshParserEventType.InaccessibleConfig -> emit(SshEvent.SshErrorEvent(SshError.InaccessibleFile("config", event[1], event[2])))

          SshParserEventType.HostKeyVerificationFailed,
          SshParserEventType.HostKeyVerificationFailed2,
          SshParserEventType.PortForwardingMitmMitigationMessage,
            -> {
            // With no session in progress, this logs a warning and falls back to the literal text
            // "null" as the host.
            val host = currentAuthHost ?: run {
              warn(LOG, "Got Host key verification failed error but there's no authentication session present")
              "null"
            }
            emit(SshEvent.SshErrorEvent(SshError.HostKeyVerificationFailed(host)))
          }
        }
      }
    }
  }

  private fun String.toParserEvent(): SshParserEvent? {
    // The first type in declaration order whose regex is found anywhere in the line wins, so entry
    // order decides between overlapping patterns.
    for (type in SshParserEventType.entries) {
      val result = type.regex.find(this)
      if (result != null) return SshParserEvent(type, result)
    }
    return null
  }
}
