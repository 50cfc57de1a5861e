/*
 * Pairs an SshParserEventType with the regex match that produced it; indexing returns capture
 * groups, where 0 is the whole match.
 */
package com.jetbrains.app.daemon.openssh.impl

import kotlin.text.MatchResult

internal class SshParserEvent(val type: SshParserEventType, private val matchResult: MatchResult) {
  operator fun get(index: Int): String = matchResult.groupValues[index]
}
