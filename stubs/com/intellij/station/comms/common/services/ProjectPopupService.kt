// Stand-in for the station comms library, written from the program's calls: an IDE asks the program
// to show its projects popup at a screen position.
package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

@Serializable
data class ProjectPopupRequest(val positionX: Int, val positionY: Int)

object ProjectPopupService : KotlinServiceMetaInfo<ProjectPopupRequest, Unit>(ProjectPopupRequest.serializer(), Unit.serializer()) {
  override val endpoint: String = "/projectPopup"
}
