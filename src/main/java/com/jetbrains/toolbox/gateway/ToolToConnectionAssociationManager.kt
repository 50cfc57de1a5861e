/*
 * Keeps a table of tool-channel connections for each dev environment, tied to that environment's
 * coroutine scope. create returns the existing association for an environment or builds one and
 * removes it once the scope's job completes. Registering stores the handle under its channel id
 * before launching registerConnectionForToolBody, so lookups can see the handle while that body is
 * still pending.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandle
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

class ToolToConnectionAssociationManager {
  private val map = ConcurrentHashMap<DevEnvironmentId, ToolToConnectionAssociation>()

  class ToolToConnectionAssociation(private val environmentScope: CoroutineScope) {
    internal val innerMap = ConcurrentHashMap<RemoteChannelId, JBClientConnectionHandle>()

    fun getConnectionForTool(channelId: RemoteChannelId): JBClientConnectionHandle? {
      return innerMap[channelId]
    }

    fun registerConnectionForTool(channelId: RemoteChannelId, jbClientConnectionHandle: JBClientConnectionHandle) {
      innerMap[channelId] = jbClientConnectionHandle

      environmentScope.launch {
        jbClientConnectionHandle.registerConnectionForToolBody(this@ToolToConnectionAssociation, channelId)
      }
    }
  }

  fun create(devEnvironmentId: DevEnvironmentId, environmentScope: CoroutineScope): ToolToConnectionAssociation {
    // computeIfAbsent runs this block at most once per id, so one completion hook is attached; a
    // later call with another scope gets the first scope's association.
    return map.computeIfAbsent(devEnvironmentId) {
      val res = ToolToConnectionAssociation(environmentScope)
      // Drop the association once the environment scope completes
      environmentScope.coroutineContext.job.invokeOnCompletion {
        map.remove(devEnvironmentId)
      }
      res
    }
  }
}
