/*
 * Lists the ssh output messages the parser recognises, each constant compiling its pattern into
 * regex once; capture groups carry details such as host, user, key path or error text, read by
 * index through SshParserEvent.
 */
package com.jetbrains.app.daemon.openssh.impl

import kotlin.text.Regex
import org.intellij.lang.annotations.Language

internal enum class SshParserEventType(
  @Language("RegExp") pattern: String,
) {
  AuthenticationFailed("Permission denied|bad passphrase given, try again"),
  AuthenticationFinished("Authenticated to"),
  AskpassRequested("read_passphrase: requested to askpass|read_passphrase: can't open /dev/tty"),
  ForwardingProhibited("open failed: administratively prohibited"),
  ConnectionTimeout("ssh: connect to host (.*): Connection timed out"),
  ConnectionTimeout2("ssh: connect to host (.*): Operation timed out"),
  /**
   * For "Authenticating to host:22 as 'user'", group 1 is "host:22" and group 2 is "user".
   */
  AuthenticationStarted("Authenticating to (.*) as '(.*)'"),
  AuthenticationMethodStarted("Next authentication method: (.*)"),
  /**
   * Group 1 is greedy, so if the error text itself contains ": ", group 1 runs up to the last one.
   */
  UnresolvedHostnameProblem("Could not resolve hostname (.*): (.*)"),
  UnresolvedHostnameError("Could not resolve host "),
  TooManyAuthenticationFailures("Too many authentication failures"),
  HostUnreachable("Network is unreachable"),
  ConnectionRefused("Connection refused"),
  /**
   * Group 1 spans the whole alternation, so in the "Connection to ... closed" form the host is
   * group 2.
   */
  ConnectionClosed("(Connection closed by remote host|Connection to (.*) closed by remote host|Connection reset by peer)"),
  TooWidePermissions("Load key \"(.*)\": bad permissions"),
  /**
   * Matches only with the debug1 prefix of verbose output; the dot is escaped to mean a literal
   * period.
   */
  NoMoreAuthenticationMethods("debug1: No more authentication methods to try\\."),
  InaccessibleKey("Identity file (.*) not accessible: (.*)"),
  InaccessibleKey2("no such identity: (.*): (.*)"),
  InaccessibleConfig("Can't open user config file (.*): (.*)"),
  HostKeyVerificationFailed("Host key verification failed"),
  HostKeyVerificationFailed2("Someone could be eavesdropping on you right now \\(man-in-the-middle attack\\)!"),
  PortForwardingMitmMitigationMessage("Port forwarding is disabled to avoid man-in-the-middle attacks"),
  ;

  val regex = Regex(pattern)
}
