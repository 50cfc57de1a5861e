// Stand-in for the station comms library, written from the program's calls: names both ends agree on.
package com.intellij.station.comms.common.utils

object StationConstants {
  /** Header an IDE sends with the id it introduced itself with in discovery. */
  const val ideIdHeader: String = "X-Station-Ide-Id"
}
