// Stand-in for the station comms library, written from the program's calls: a notification the
// program asks an IDE to show.
package com.intellij.station.comms.common.notifications

import kotlinx.serialization.Serializable

@Serializable
data class IdeNotificationRequest(
  val title: String,
  val content: String,
  val type: NotificationType,
  val groupId: String,
)

@Serializable
enum class NotificationType { Info, Warning, Error }
