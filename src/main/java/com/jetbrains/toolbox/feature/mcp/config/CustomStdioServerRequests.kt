/*
 * Watches for custom stdio server requests and turns each into a saved user MCP server. Arguments
 * and environment values are converted first, and secret values are replaced by fresh UUID
 * references collected in a map. Then, in one change transaction, the server is created, each
 * collected secret is stored under its UUID and linked to the server, and the request is deleted.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.app.keychain.UuidStringSecret
import com.jetbrains.app.keychain.randomUuid
import com.jetbrains.toolbox.rhizome.Retractor
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach

import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.handleCustomStdioServerRequests(): Job = launch {
    each(CustomStdioServerRequest).launchOnEach { request -> handleCustomStdioServerRequest(request) }
}

private suspend fun handleCustomStdioServerRequest(request: CustomStdioServerRequest) {
    // processArgument fills this map while the config is built, and the change block reads it, so
    // every conversion must finish before the transaction starts.
    val secrets = HashMap<Uuid, String>()

    val config = UserMcpServerConfig.StdioConfig(
        workingDirectory = request.workingDirectory,
        command = request.command,
        commandArguments = request.arguments.map { it.processArgument(secrets) },
        env = request.env.mapValues { (_, value) -> value.processArgument(secrets) }
    )

    change {
        val userServer = UserMcpServer.newCustomStdio(request.title, config)
        for ((secretId, secretValue) in secrets) {
            val secret = UuidStringSecret.new(
                toolboxStorageKey,
                secretId,
                secretValue
            )

            // Links the secret to the server through cascadeDelete, so the secret is tied to the
            // server's removal.
            with(Retractor) { userServer.cascadeDelete(secret) }
        }

        // The request is deleted in the same transaction that creates the server, so both changes
        // are committed together.
        request.delete()
    }
}

private suspend fun UserArgumentRequest.processArgument(secrets: MutableMap<Uuid, String>): UserMcpConfigArgument {
    return when (this) {
        is UserArgumentRequest.ValueArgumentRequest -> {
            if (isSecret) {
                // Each secret gets its own new id, so two equal secret values are stored as two
                // entries, and the argument holds only the id.
                val secretId = randomUuid()

                secrets[secretId] = value

                UserMcpConfigArgument.KeychainSecretArgument(secretId)
            } else {
                UserMcpConfigArgument.ValueArgument(value)
            }
        }

        is UserArgumentRequest.ProjectPathArgumentRequest -> UserMcpConfigArgument.ProjectPathArgument(suffix)
    }
}
