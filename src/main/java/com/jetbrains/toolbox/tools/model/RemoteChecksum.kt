/*
 * Holds a serializable checksum as an algorithm name and value, and copies both into the feed
 * module's RemoteChecksum.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class RemoteChecksum (
  val alg: String,
  val value: String
) {
  fun toFeedType() = com.jetbrains.toolbox.feed.RemoteChecksum(alg, value)

  object Factory {

  }
}
