// Stand-in for the station comms library, written from the program's calls: the program asks an IDE
// to exit.
package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

@Serializable
data class IdeExitRequest(val force: Boolean, val closeProjects: Boolean, val restart: Boolean)

object IdeExitService : KotlinServiceMetaInfo<IdeExitRequest, Unit>(IdeExitRequest.serializer(), Unit.serializer()) {
  override val endpoint: String = "/ide/exit"
}
