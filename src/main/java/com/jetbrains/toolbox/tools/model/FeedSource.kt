package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * Where the available tools were loaded from.
 */
@Serializable
sealed interface FeedSource {
  @Serializable
  data object Undefined : FeedSource

  /**
   * The feeds saved by an earlier run, used while offline.
   */
  @Serializable
  data object Offline : FeedSource

  @Serializable
  data object Production : FeedSource

  @Serializable
  data object Staging : FeedSource

  /**
   * The feed bundled with the program.
   */
  @Serializable
  data object Embedded : FeedSource

  /**
   * The bundled feed, filtered by the organisation's server at [host].
   */
  @Serializable
  data class EmbeddedIdes(val host: String) : FeedSource

  /**
   * The feeds of the organisation's server at [host].
   */
  @Serializable
  data class Ides(val host: String) : FeedSource

  @Serializable
  data class CustomUrl(val url: String) : FeedSource

  @Serializable
  data class CustomFile(val path: String) : FeedSource
}
