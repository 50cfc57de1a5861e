// Stand-in for the station comms library, written from the program's calls: a URI handed to the
// protocol handler of the other side (IDE or program); exit code 0 means it was handled.
package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable

@Serializable
data class IdeProtocolHandlerRequest(val uri: String)

@Serializable
data class IdeProtocolHandlerResponse(val exitCode: Int, val message: String?)

object IdeProtocolHandlerService :
  KotlinServiceMetaInfo<IdeProtocolHandlerRequest, IdeProtocolHandlerResponse>(
    IdeProtocolHandlerRequest.serializer(),
    IdeProtocolHandlerResponse.serializer(),
  ) {
  override val endpoint: String = "/protocolHandler"
}
