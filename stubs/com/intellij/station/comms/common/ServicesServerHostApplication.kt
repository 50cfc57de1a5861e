// Stand-in for the station comms library, written from the program's calls: what the station server
// asks of the application that hosts it.
package com.intellij.station.comms.common

import java.nio.file.Path

interface ServicesServerHostApplication {
  /** Endpoints this host serves; told to each IDE in the discovery hello. */
  val knownEndpoints: List<String>

  /** Unix-domain socket the station server listens on. */
  val serverSocketPath: Path
}
