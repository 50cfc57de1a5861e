// Stand-in for the station comms library, written from the program's calls: the websocket a thin
// client opens to have the program connect it to a remote environment, and the problems reported back.
package com.intellij.station.comms.common.services.remoteDev

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable

object ClientRemoteConnectionService : KotlinServiceMetaInfo<ClientToToolboxMessage, ToolboxToClientMessage>(
  ClientToToolboxMessage.serializer(),
  ToolboxToClientMessage.serializer(),
) {
  override val endpoint: String = "/remoteDev/clientConnection"
}

@Serializable
sealed interface ClientToToolboxMessage {
  /** The environment (of the provider plugin [pluginId]) and the IDE on it the client wants. */
  @Serializable
  data class ConnectionRequest(val pluginId: String, val environmentId: String, val targetIde: String) : ClientToToolboxMessage

  /** Run fix number [action] of the problem report [uid]. */
  @Serializable
  data class ProblemFixExecute(val uid: Long, val action: Int) : ClientToToolboxMessage
}

@Serializable
sealed interface ToolboxToClientMessage {
  @Serializable
  data class FixAction(val text: String, val repeatable: Boolean)

  @Serializable
  data class ProblemReport(
    val uid: Long,
    val message: String,
    val canSolveItself: Boolean,
    val isFatal: Boolean,
    val fixes: List<String>,
    val fixActions: List<FixAction>,
    val seamlessReconnectImpossible: Boolean,
    val problemId: String?,
  ) : ToolboxToClientMessage

  companion object {
    fun fatalProblem(message: String): ProblemReport = problem(message, canSolveItself = false, isFatal = true)

    fun nonFatalProblem(message: String): ProblemReport = problem(message, canSolveItself = false, isFatal = false)

    /** Something under way that will solve itself. */
    fun progressProblem(message: String): ProblemReport = problem(message, canSolveItself = true, isFatal = false)

    private fun problem(message: String, canSolveItself: Boolean, isFatal: Boolean) =
      ProblemReport(0, message, canSolveItself, isFatal, emptyList(), emptyList(), false, null)
  }
}
