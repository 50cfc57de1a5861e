/*
 * Turns an SSH custom link URI into an ssh command line once the user confirms it. The h, u and p
 * query parameters go through the connection-string parser. A successful parse opens a
 * confirmation dialog, and only a confirmed dialog yields a Result that carries the command, the
 * IDE launch flag and the hints.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.tools.ToolHint
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.gateway.InternalDialogService
import com.jetbrains.toolbox.gateway.ssh.parser.ParsingResult
import com.jetbrains.toolbox.gateway.ssh.parser.SshConnectionStringParser
import java.net.URI

object SshCustomLinkHandler {
    data class Result(
        val connectionString: String,
        val launchIde: Boolean,
        val ideHint: ToolHint,
        val projectHint: String?,
    )

    private fun toUsernameHostString(userName: String?, host: String): String {
        return userName?.let {
            "${it}@${host}"
        } ?: host
    }

    private fun toPortString(port: Int?): String {
        return port?.let { "-p $it " } ?: ""
    }

    suspend fun createEnvironment(uri: URI, dialogService: InternalDialogService): Result? {
        return with(uri.parseQuery()) {
            val hostname = this["h"]
            val user = this["u"]
            val port = this["p"]
            // Only the exact string "true" enables launching; a missing value or "TRUE" gives
            // false.
            val launchIde = this["launchIde"].let {
                it == "true"
            }
            val ideHint = this["ideHint"]?.let(::ToolHint) ?: ToolHint.any
            val projectHint = this["projectHint"]

            // A missing h throws IllegalArgumentException before any parsing or dialog happens.
            requireNotNull(hostname) {
                "'h' parameter must be specified"
            }

            when (val res = SshConnectionStringParser.parseUri(user, hostname, port)) {
                is ParsingResult.Success -> {
                    val (verifiedUser, verifiedHost, verifiedPort) = Triple(res.user, res.host, res.port)
                    val confirmed = dialogService.showEnvironmentAdditionDialog(verifiedHost, verifiedUser, verifiedPort)
                    return if (confirmed) {
                        val connStr = "ssh ${toPortString(verifiedPort)}${toUsernameHostString(verifiedUser, verifiedHost)}"
                        Result(connStr, launchIde, ideHint, projectHint)
                    } else {
                        // A declined dialog returns null instead of throwing.
                        null
                    }
                }
                is ParsingResult.Failure -> {
                    throw IllegalArgumentException(res.reason)
                }
            }

        }
    }
}
