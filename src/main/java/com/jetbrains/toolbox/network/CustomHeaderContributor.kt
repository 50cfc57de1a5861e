package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.network.util.redact
import org.tinylog.kotlin.Logger

/**
 * Later duplicates win in toMap. A LinkedHashMap keeps a repeated name at the position where it
 * first appeared, but with the last value.
 */
fun allHeadersFrom(contributors: List<CustomHeaderContributor>): Map<String, String> {
  // Sources with lower values are applied last, so their headers override the others
  return contributors
    .sortedByDescending { it.source.value }
    .flatMap { contributor ->
      contributor.customHeaders().onEach { (header, value) ->
        Logger.debug("Adding custom header $header=${value.redact()} from contributor ${contributor::class.java.simpleName}")
      }.toList()
    }.toMap(LinkedHashMap())
}

/** A source of HTTP headers added to every request the program sends. */
interface CustomHeaderContributor {
  val source: CustomHeaderSource

  fun customHeaders(): Map<String, String>
}
