// Stand-in for the station comms library, written from the program's calls: the websocket over which
// an IDE shows the program's recent remote projects and asks to launch them.
package com.intellij.station.comms.common.recents

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import com.intellij.station.comms.common.utils.Image
import kotlinx.serialization.Serializable

object RecentProjectsMetaInfo : KotlinServiceMetaInfo<RecentProjectsRequest, RecentProjectsResponse>(
  RecentProjectsRequest.serializer(),
  RecentProjectsResponse.serializer(),
) {
  override val endpoint: String = "/recentProjects"
}

@Serializable
sealed interface RecentProjectsRequest {
  @Serializable
  data class LaunchProject(val projectId: String) : RecentProjectsRequest

  @Serializable
  data class CancelProjectLaunching(val projectId: String) : RecentProjectsRequest

  @Serializable
  data class HideProject(val projectId: String) : RecentProjectsRequest

  @Serializable
  data class ViewEnvironment(val environmentId: String) : RecentProjectsRequest

  @Serializable
  data class CollectLogs(val environmentId: String) : RecentProjectsRequest
}

@Serializable
sealed interface RecentProjectsResponse {
  /** The current list of recent projects; sent again whenever it changes. */
  @Serializable
  data class RecentProjects(val projects: List<RecentProject>) : RecentProjectsResponse

  @Serializable
  data class RecentProject(
    val projectId: String,
    val name: String,
    val location: String,
    val environmentId: String?,
    val environmentName: String?,
    val hostStatus: HostStatus,
    val icon: ProjectIcon?,
    val opened: Boolean,
  )

  @Serializable
  data class OpenProjectInProgress(val projectId: String) : RecentProjectsResponse

  @Serializable
  data class OpenProjectSucceeded(val projectId: String) : RecentProjectsResponse

  /** [message] is shown to the user, [details] goes to the log; [actions] are offered beside it. */
  @Serializable
  data class OpenProjectError(
    val projectId: String,
    val message: String,
    val details: String,
    val actions: List<ErrorAction> = emptyList(),
  ) : RecentProjectsResponse

  /** An action offered with an error: the IDE sends the request named by [id] when the user picks [text]. */
  @Serializable
  data class ErrorAction(val id: String, val text: String)

  @Serializable
  data class HostStatus(val available: Boolean, val state: String?, val description: String?)

  @Serializable
  data class ProjectIcon(val dark: Image?, val light: Image?)
}
