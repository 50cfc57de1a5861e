/*
 * Answers install requests by product code: it finds the tool, picks its latest stable build,
 * starts installing it through the tool manager and replies true. If either lookup finds nothing,
 * it replies false and installs nothing. The follow-up work runs in a coroutine on the handler's
 * scope, so the reply does not wait for the installation. channelPredicate reports whether a state
 * map holds an idle entry for a given channel id.
 */
package com.jetbrains.toolbox.ui

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.intellij.station.comms.common.services.ProductInstallRequest
import com.intellij.station.comms.common.services.ProductInstallResponse
import com.intellij.station.comms.common.services.ProductInstallService
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * An IDE asks the program to install a product by its code: the latest stable build is installed
 * and launched once its installation finishes. The answer only says whether the install started.
 */
class ProductInstallServiceHandler(
    internal val toolManager: ToolManager,
    private val availableToolsFacade: AvailableToolsFacade,
    internal val toolLaunchManager: ToolLaunchManager,
    private val coroutineScope: CoroutineScope,
) : StationRestRequestHandler<ProductInstallRequest, ProductInstallResponse> {
    /**
     * Identifies the service whose requests this handler answers.
     */
    override val metaInfo = ProductInstallService

    override suspend fun handle(request: ProductInstallRequest, context: HttpContext): ProductInstallResponse {
        // An unknown product code ends here with false.
        val tool = availableToolsFacade.tools.queryToolInfoOrNull(ToolPredicate.ByProductCode(request.productCode))
            ?: return ProductInstallResponse(false)
        val toolBuild = availableToolsFacade.builds.queryBuildOrNull(BuildPredicate.latestStable(tool.toolId))
            ?: return ProductInstallResponse(false)
        // install returns the channel id without waiting for the installation to finish.
        val channelId = toolManager.install(toolBuild)
        // The launched coroutine outlives this request; whatever it does later cannot change the
        // reply.
        coroutineScope.launch { handleInstallFinished(channelId.value, toolBuild.tool) }
        // True means only that the installation started.
        return ProductInstallResponse(true)
    }
}

/**
 * True once the channel holds an idle, installed tool.
 */
internal fun channelPredicate(channelId: String): (Map<ChannelId, ChannelState>) -> Boolean =
    { model -> model[ChannelId(channelId)] is ChannelState.Idle }
