package com.jetbrains.toolbox.ui.services

import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.services.ProjectPopupRequest
import com.intellij.station.comms.common.services.ProjectPopupService
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationRestServiceHandler
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.desktop.Point
import com.jetbrains.toolbox.manager.tool.ToolManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

class PopupWindowServiceHandler(
    private val popupWindows: PopupWindows,
    private val toolManager: ToolManager,
    discoveryService: DiscoveryService
) : StationRestServiceHandler<ProjectPopupRequest, Unit>(discoveryService) {
    /**
     * Ties this handler to ProjectPopupService requests, which return no response body.
     */
    override val metaInfo: ServiceMetaInfo<ProjectPopupRequest, Unit> = ProjectPopupService

    override suspend fun handle(request: ProjectPopupRequest, fromIde: IdeConnection) {
        // An IDE whose channel can't be found gets a 404 and no popup is shown.
        val channelId = toolManager.tryFindChannelId(fromIde)
            ?: throw StationHttpException(404, "Can't detect channel for a given IDE")
        // showProjectPopup runs on the Swing event dispatch thread; the channel lookup above stays
        // on the caller's dispatcher.
        withContext(Dispatchers.Swing) {
            popupWindows.showProjectPopup(channelId.value, Point(request.positionX, request.positionY))
        }
    }
}
