package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import com.jetbrains.toolbox.gateway.ssh.parser.ParsingResult
import com.jetbrains.toolbox.gateway.ssh.parser.SshConnectionStringParser

/** The endpoint of a connection string, or why there is none. */
sealed interface EndpointCreationResult {
    data class Success(val connectionInfo: Endpoint, val ignoredOptions: List<String>) : EndpointCreationResult
    data class Failure(val reason: String) : EndpointCreationResult
}

/** Makes the endpoint of what the user typed; a port left out is 22. */
object EndpointFactory {
    fun create(connectionString: String): EndpointCreationResult =
        when (val parsed = SshConnectionStringParser.parse(connectionString.trim())) {
            is ParsingResult.Failure -> EndpointCreationResult.Failure(parsed.reason)
            is ParsingResult.Success -> EndpointCreationResult.Success(
                Endpoint(
                    host = parsed.host,
                    port = parsed.port ?: 22,
                    user = parsed.user,
                    key = parsed.identityFiles.takeIf { it.isNotEmpty() },
                    sshConfigPath = parsed.configFile,
                ),
                parsed.ignoredOptions,
            )
        }
}
