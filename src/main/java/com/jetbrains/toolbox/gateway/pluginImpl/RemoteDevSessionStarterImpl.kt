/*
 * Turns a plugin's request to start a session into the gateway's internal request. It joins this
 * starter's provider id with the plugin's environment id value into a DevEnvironmentId. It then
 * wraps that id with the tool hint and project path and hands it to the request handler.
 */
package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.api.remoteDev.EnvironmentId
import com.jetbrains.toolbox.api.remoteDev.connection.RemoteDevSessionStarter
import com.jetbrains.toolbox.api.remoteDev.tools.ToolHint
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequest
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler

internal class RemoteDevSessionStarterImpl(
    private val devEnvironmentProviderId: String,
    private val ideConnectionRequestHandler: IdeConnectionRequestHandler
) : RemoteDevSessionStarter {
  override suspend fun start(
      environmentId: EnvironmentId,
      toolHint: ToolHint,
      projectPath: String?
  ) {
    // Every call uses the same provider id, so one starter instance covers environments of a
    // single provider only.
    val internalDevEnvironmentId = DevEnvironmentId.create(devEnvironmentProviderId, environmentId.value)
    // projectPath may be null and is passed on unchanged.
    val ideConnectionRequest =
        IdeConnectionRequest(internalDevEnvironmentId, toolHint, projectPath)
    ideConnectionRequestHandler.startRemoteDevSession(
        internalDevEnvironmentId, ideConnectionRequest)
  }
}
