package com.jetbrains.toolbox.intellij

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import com.intellij.station.comms.common.notifications.IdeNotificationRequest
import com.jetbrains.toolbox.station.comms.services.StationServicesClientToIde
import kotlinx.serialization.builtins.serializer

/** Shows a notification balloon in an IDE. */
object IdeNotificationMetaInfo : KotlinServiceMetaInfo<IdeNotificationRequest, Unit>(IdeNotificationRequest.serializer(), Unit.serializer()) {
    override val endpoint: String = "/ide/notification"
}

/** Asks the IDE behind this client to show [notification]. */
suspend fun StationServicesClientToIde.showNotification(notification: IdeNotificationRequest) {
    request(IdeNotificationMetaInfo, notification)
}
