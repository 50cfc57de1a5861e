// Stand-in for the station comms library, written from the program's calls: the program asks an IDE
// to bring itself (or one of its open projects) to front.
package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable

object RequestFocusMetaInfo : KotlinServiceMetaInfo<RequestFocusMetaInfo.FocusRequest, RequestFocusMetaInfo.FocusResponse>(
  FocusRequest.serializer(),
  FocusResponse.serializer(),
) {
  override val endpoint: String = "/ide/focus"

  /** [project] is the id of an open project to focus; null focuses the IDE. */
  @Serializable
  data class FocusRequest(val focus: Boolean, val project: String? = null)

  @Serializable
  data class FocusResponse(val success: Boolean)
}
