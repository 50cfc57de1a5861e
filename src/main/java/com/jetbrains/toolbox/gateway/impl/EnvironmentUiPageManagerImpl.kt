/*
 * Turns navigation requests for a single plugin into UI events on the shared global UI state. Both
 * provider-page methods block the calling thread with runBlocking while they send the event. The
 * two events differ only in how the new-environment form expands. showEnvironmentPage first
 * resolves the environment through the environment manager and can wait for its agent to connect.
 * It sends the environment-page event only after that check succeeds.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.api.remoteDev.ui.EnvironmentUiPageManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.environmentState
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.firstOrNull

internal class EnvironmentUiPageManagerImpl(
  private val pluginId: String,
  private val uiGlobalState: UIGlobalState,
  private val devEnvironmentManager: DevEnvironmentManager
) : EnvironmentUiPageManager {
  override fun showPluginEnvironmentsPage(expandedNewEnvironmentForm: Boolean) = runBlocking {
    uiGlobalState.processEvent(
      UIEvent.GatewayShowProvider(
        pluginId, if (expandedNewEnvironmentForm) {
          UIEvent.GatewayNewEnvFormExpansion.AlwaysExpanded
        }
        else {
          UIEvent.GatewayNewEnvFormExpansion.NotExpanded
        },
      ),
    )
  }

  /**
   * Leaves the choice to the ExpandedIfNoEnvironments mode rather than forcing the form open or
   * closed.
   */
  override fun showPluginEnvironmentsPage() = runBlocking {
    uiGlobalState.processEvent(
      UIEvent.GatewayShowProvider(
        pluginId, UIEvent.GatewayNewEnvFormExpansion.ExpandedIfNoEnvironments,
      ),
    )
  }

  override suspend fun showEnvironmentPage(environmentId: String, waitUntilConnected: Boolean): Boolean {
    // The lookup and the optional wait share a five-minute cap. A timeout yields null, and the
    // elvis turns that into false, so no event is sent.
    val waitRes = withTimeoutOrNull(5.toDuration(DurationUnit.MINUTES)) {
      // Only the first emitted state is used. If the flow ends without emitting, the block returns
      // false.
      val environment = devEnvironmentManager.environmentState(DevEnvironmentId(DevEnvironmentProviderId(pluginId), environmentId)).firstOrNull()
          ?: return@withTimeoutOrNull false
      if (waitUntilConnected) {
        // Suspends until the agent reports a connected state
        environment.agentState.firstOrNull { it.isConnected }
      }
      return@withTimeoutOrNull true
    } ?: false

    // The event is dispatched only after the environment was found and, if requested, connected in
    // time.
    if (!waitRes) {
      return false
    }

    uiGlobalState.processEvent(
      UIEvent.GatewayShowEnvironment(
        pluginId,
        environmentId
      )
    )
    return true
  }
}
