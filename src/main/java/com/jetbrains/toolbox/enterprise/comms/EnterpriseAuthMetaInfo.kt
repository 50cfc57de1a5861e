/*
 * Pairs the /enterprise-auth path with the serializers for its request type and its token response
 * type.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthResponse
import kotlinx.serialization.Serializable

internal object EnterpriseAuthMetaInfo : KotlinServiceMetaInfo<EnterpriseAuthMetaInfo.Request, EnterpriseIntelliJAuthResponse>(Request.serializer(), EnterpriseIntelliJAuthResponse.serializer()) {
    override val endpoint = "/enterprise-auth"

    /**
     * The request carries one flag, requireNew, which the service handler passes unchanged to the
     * auth manager.
     */
    @Serializable
    data class Request(
        val requireNew: Boolean
    )
}
