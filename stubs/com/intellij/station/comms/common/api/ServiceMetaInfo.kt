// Stand-in for the station comms library, written from the program's calls: a service is an endpoint
// path with the serializers of its request and response (or, for a websocket, of its two directions).
package com.intellij.station.comms.common.api

import kotlinx.serialization.KSerializer

interface ServiceMetaInfo<Request, Response> {
  val endpoint: String
  val requestSerializer: KSerializer<Request>
  val responseSerializer: KSerializer<Response>
}

abstract class KotlinServiceMetaInfo<Request, Response>(
  override val requestSerializer: KSerializer<Request>,
  override val responseSerializer: KSerializer<Response>,
) : ServiceMetaInfo<Request, Response> {
  override fun toString(): String = "${this::class.simpleName}($endpoint)"
}
