/*
 * Converts a failed RPC handshake into an environment error that the UI can show. The kind of
 * handshake result selects both a plain message and a matching localized string. When any dev
 * environment feature is deployable, the error also carries a description that offers a forced
 * reconnect backed by that feature's deployer.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.rpc.model.HandshakeResult

/**
 * Being sealed lets a `when` over `RpcError` check all cases without an `else` branch.
 */
sealed class RpcError : EnvironmentError() {
  class HandshakeFailed(
    private val devEnvironmentFeatures: List<DevEnvironmentFeature>,
    val failedHandshake: HandshakeResult.Failed,
  ) : RpcError() {

    /**
     * As an expression, this `when` must cover every subtype of `HandshakeResult.Failed`, so
     * adding a subtype requires a new branch here and in `localized`.
     */
    override val message = when (failedHandshake) {
      is HandshakeResult.ClientFailure -> "Handshake failed: Toolbox Agent doesn't meet the requirements"
      is HandshakeResult.Error -> "Fatal error during handshake: ${failedHandshake.errorMessage}"
      is HandshakeResult.ServerFailure -> "Handshake failed: local Toolbox App doesn't meet the requirements"
      is HandshakeResult.UpdateNeeded -> "Handshake failed: update local Toolbox App to at least ${failedHandshake.minimalVersion.number}"
      is HandshakeResult.ServerWillUpdate -> {
        "Handshake failed: Toolbox Agent doesn't meet the requirements but will self-update"
      }
    }

    /**
     * Mirrors `message` case by case, filling `{{…}}` placeholders from `trl` pairs; for example,
     * `minimalVersion.number` fills `{{version}}`.
     */
    override val localized: LocalizableString = when (failedHandshake) {
      is HandshakeResult.ClientFailure -> {
        trl("Handshake failed: Toolbox Agent doesn't meet requirements")
      }

      is HandshakeResult.Error -> {
        trl("Fatal error during handshake: {{errorMessage}}", "errorMessage" to failedHandshake.errorMessage.orEmpty())
      }

      is HandshakeResult.ServerFailure -> {
        trl("Handshake failed: local Toolbox App doesn't meet requirements")
      }

      is HandshakeResult.UpdateNeeded -> {
        trl(
          "Handshake failed: update local Toolbox App to at least {{version}}",
          "version" to failedHandshake.minimalVersion.number.toString()
        )
      }

      HandshakeResult.ServerWillUpdate -> {
        trl("Handshake failed: Toolbox Agent doesn't meet the requirements but will self-update")
      }
    }

    /**
     * This is null when no feature is `Deployable`, so no reconnect option appears.
     */
    override val description = getForceDeployFix()

    private fun getForceDeployFix(): List<DescriptionTree>? {
      // Only the first `Deployable` feature is used.
      return devEnvironmentFeatures.filterIsInstance<DevEnvironmentFeature.Deployable>()
        .firstOrNull()?.let { agentDeployer ->
          listOf(
            DescriptionTree.Text(
              trl("Problem might be resolved by reconnecting forcefully which will redeploy the agent and kill all running agents on remote side")
            ),
            DescriptionTree.AsyncAction(trl("Force reconnect")) {
              // Passing `true` requests the forced redeploy that the text above describes.
              agentDeployer.redeploy(true)
              true
            }
          )
        }
    }
  }
}
