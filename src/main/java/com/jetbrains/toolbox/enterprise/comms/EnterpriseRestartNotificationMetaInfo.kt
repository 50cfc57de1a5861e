/*
 * Declares the enterprise restart-notification endpoint, pairing its path with serializers for the
 * notification payload and the reply.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import com.jetbrains.toolbox.enterprise.EnterpriseRestartNotificationPayload
import com.jetbrains.toolbox.tools.model.IntelliJStatusJson
import kotlinx.serialization.Serializable

internal object EnterpriseRestartNotificationMetaInfo : KotlinServiceMetaInfo<EnterpriseRestartNotificationPayload, EnterpriseRestartNotificationMetaInfo.EnterpriseRestartNotificationResponse>(
    EnterpriseRestartNotificationPayload.serializer(),
    EnterpriseRestartNotificationResponse.serializer()
) {

    @Serializable
    data class EnterpriseRestartNotificationResponse(val status: Status = Status.UNKNOWN, val pid: Long = 0L, val ideStatus: IntelliJStatusJson? = null) {
        @Serializable
        enum class Status {
            ACCEPTED, DISMISSED, UNKNOWN
        }
    }

    override val endpoint = "/enterprise/restart-notification"
}
