// Stand-in for the station comms library, written from the program's calls: what a handler knows of
// the HTTP request that reached it.
package com.intellij.station.comms.common.api

import java.util.TreeMap

class HttpContext(headers: Map<String, String>) {
  /** Request headers; names compare without case. */
  val headers: Map<String, String> = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER).apply { putAll(headers) }

  override fun toString(): String = "HttpContext(${headers.keys})"
}
