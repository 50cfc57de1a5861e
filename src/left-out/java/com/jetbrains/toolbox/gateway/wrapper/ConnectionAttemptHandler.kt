/*
 * Runs the connect loop for one environment while it should stay alive and is reachable; otherwise
 * it tears the connection down and resets the agent state and description. Each pass runs in a
 * telemetry span. The span's block returns true only when the before-connect hooks reject, which
 * ends the loop. Every ConnectionResult branch returns false, so another attempt follows. A
 * failure counter is passed to the availability step on each pass; it rises on Failure and resets
 * to zero on success, user cancellation or redeploy.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.telemetry.span
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.getAndUpdate
import org.tinylog.kotlin.Logger
import kotlin.coroutines.cancellation.CancellationException

internal class ConnectionAttemptHandler(
  private val wrapper: JavaPluginApiEnvironmentWrapper
) {

  suspend fun handle(
    shouldConnect: Pair<Boolean, Boolean>,
  ) {
    val (stayAlive, reachable) = shouldConnect
    Logger.info { "${wrapper.name.value} changed: should stay alive set to $stayAlive" }
    if (stayAlive && reachable) {
      var failCounter = 0

      do {
        val done = span("remdev.environment.connection") {
          coroutineScope {
            handleRemoteDevelopmentEnvironmentAvailable(
              wrapper,
              failCounter,
            )
          }

          Logger.info("Connecting to environment ${wrapper.id}")
          if (!wrapper.runBeforeConnectHooks()) {
            Logger.info("Connection hooks rejected connection to ${wrapper.id}, aborting")
            event("before.connect.hook.rejected")
            wrapper.connectionToggle.value = false
            // Turning the toggle off also feeds the combined toggle/state flow, so the handler can
            // run again with stayAlive false and take the disconnect branch.
            return@span true
          }

          val res = try {
            // Reads and clears the redeploy flag in one atomic step, so a redeploy request affects
            // only the attempt that picks it up.
            val redeploy = wrapper.redeployFlow.getAndUpdate { false }
            wrapper.startConnection(redeploy)
          } catch (e: CancellationException) {
            // cancellation is propagated, any other failure is treated as fatal
            throw e
          } catch (e: Throwable) {
            Logger.warn(e, "Exception during deployment")
            ConnectionResult.Fatal
          }
          when (res) {
            is ConnectionResult.Success -> {
              Logger.info("Successfully connected to environment ${wrapper.id}")
              try {
                event("connection.success")
                wrapper.onSuccessfulConnection(res)
              } catch (e: Exception) {
                // rethrows if this coroutine itself has been cancelled
                currentCoroutineContext().ensureActive()
                Logger.warn(e, "Exception on awaiting connection termination")
              } finally {
                // Runs even if waiting on the connection threw, so stale interface state is
                // cleared before the next attempt.
                wrapper.rawInterfacesState.value = null
                failCounter = 0
              }
              false
            }

            is ConnectionResult.UserCancelled -> {
              event("user.cancelled")
              failCounter = 0
              false
            }

            is ConnectionResult.Redeploy -> {
              event("redeploy")
              failCounter = 0
              // Sets the flag that the next attempt reads and clears, so that attempt starts with
              // redeploy true.
              wrapper.redeployFlow.value = true
              false
            }

            is ConnectionResult.Failure -> {
              event("connection.failed")
              // The count of consecutive failures goes to the next pass, e.g. 2 after two failed
              // attempts in a row.
              failCounter++
              false
            }
          }
        }
        if (done) break
      } while (true)
    } else {
      wrapper.terminateConnection()
      wrapper.agentState.value = StandardAgentState.Disconnected
      wrapper.agentDescriptionState.value = EnvironmentDescription.General(notr(""))
    }

  }
}
