// Stand-in for the station comms library (IDE <-> program services over Unix-domain sockets), written
// from the program's calls: the errors a station service answers with.
package com.intellij.station.comms.common

/** A service failed with an HTTP status; the server answers with [code] and [message]. */
class StationHttpException(val code: Int, message: String) : RuntimeException(message)

/** A station call could not be made (peer gone, transport failure). */
class StationServiceException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
