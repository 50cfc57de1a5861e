// Stand-in for the station comms library, written from the program's calls: the application that hosts
// a station server. The server tells it the endpoints it serves once it listens.
package com.intellij.station.comms.common

import java.nio.file.Path

abstract class ServicesServerHostApplication {
  /** Endpoints the host's station server serves; told to each IDE in the discovery hello. */
  @Volatile
  var knownEndpoints: List<String> = emptyList()
    internal set

  /** Unix-domain socket the station server listens on. */
  abstract val serverSocketPath: Path
}
