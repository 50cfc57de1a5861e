// Stand-in for the station comms library, written from the program's calls: the messages of the
// discovery service, where a running IDE introduces itself and reports its status.
package com.intellij.station.comms.common.discovery

import kotlinx.serialization.Serializable

@Serializable
sealed interface DiscoveryMessage

/** Sent by an IDE when it connects. */
@Serializable
data class IdeHello(
  val ideId: String,
  val productCode: String,
  val version: String,
  val pid: Long,
  /** Path of the Unix-domain socket the IDE serves its own services on. */
  val stationSocketAddress: String,
  /** Endpoints the IDE serves. */
  val knownEndpoints: List<String>,
  val intelliJToolInformation: IntelliJToolInformation? = null,
) : DiscoveryMessage

/** The answer to [IdeHello]. */
@Serializable
data class StationHello(
  val protocolVersion: String,
  val toolboxVersion: String,
  val knownSocketPaths: List<String>,
  val pid: Long,
) : DiscoveryMessage

@Serializable
data class IdeStatus(val isUiThreadResponsive: Boolean) : DiscoveryMessage

@Serializable
data class IntelliJToolInformation(val installationDirectory: String, val appMode: IntelliJAppMode)

@Serializable
enum class IntelliJAppMode { BACKEND, FRONTEND, MONOLITH }
