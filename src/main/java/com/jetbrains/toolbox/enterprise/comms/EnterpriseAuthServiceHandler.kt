/*
 * Serves the enterprise-auth endpoint for connected IDEs by handing each decoded request to the
 * auth manager and returning its response. The discovery service goes to the base handler, and
 * metaInfo supplies the path and serializers from EnterpriseAuthMetaInfo, so the type parameters
 * here must match the ones declared there.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationRestServiceHandler
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthResponse

internal class EnterpriseAuthServiceHandler(
    discoveryService: DiscoveryService,
    private val authManager: EnterpriseIntelliJAuthManager
) : StationRestServiceHandler<EnterpriseAuthMetaInfo.Request, EnterpriseIntelliJAuthResponse>(
    discoveryService = discoveryService
) {
    override val metaInfo: ServiceMetaInfo<EnterpriseAuthMetaInfo.Request, EnterpriseIntelliJAuthResponse>
        get() = EnterpriseAuthMetaInfo

    /**
     * The calling IDE connection is not used, so every IDE gets a result that depends only on
     * requireNew.
     */
    override suspend fun handle(request: EnterpriseAuthMetaInfo.Request, fromIde: IdeConnection): EnterpriseIntelliJAuthResponse {
        return authManager.grabEnterpriseToken(request.requireNew)
    }
}
