// Stand-in for the collaboration lobby's client model, written from the program's calls: what the
// lobby answers when a client asks to join a session.
package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable

@Serializable
data class SessionPrejoinResponse(
  /** Build of the client that must join. */
  val ijClientBuildNumber: String,
  val joinLink: String,
  val joinToken: JoinToken? = null,
)

@Serializable
@JvmInline
value class JoinToken(val value: String)
