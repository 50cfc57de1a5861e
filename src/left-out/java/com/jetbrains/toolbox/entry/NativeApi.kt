/*
 * Implements the entry-point callbacks for second-instance messages, URLs, opening the window and
 * the post-init exit flag. Command-line arguments go through one router. An enterprise auth
 * request is launched on the coroutine scope and ends routing. An install command is decoded and
 * handled. Extra non-option arguments go to the protocol handler asynchronously. Token values are
 * masked before arguments are logged.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthRequest
import com.jetbrains.toolbox.installCommands.InstallCommandFactory
import com.jetbrains.toolbox.installCommands.InstallCommandHandlers
import com.jetbrains.toolbox.protocolhandler.JetBrainsProtocolHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.tinylog.kotlin.Logger

class NativeApi(
    override val koin: Koin,
    private val shouldExit: Boolean,
    private val enterpriseIntelliJAuthManager: EnterpriseIntelliJAuthManager,
    private val protocolHandler: JetBrainsProtocolHandler,
    private val installCommandFactory: InstallCommandFactory,
    private val installCommandHandlers: InstallCommandHandlers,
    private val coroutineScope: CoroutineScope,
    private val showWindow: () -> Unit,
) : AppNativeApi {

    override fun handleMessageFromSecondInstance(args: Array<String>): String {
        // Token values are masked so they never reach the log in plain text.
        Logger.info("Message from a second instance: ${blurTokens(args)}")
        return handleCommandLineArguments(CommandLine(args), fromSecondInstance = true)
    }

    override fun handleUrl(url: String) {
        // launch returns at once, so the URL is handled after this call has returned.
        coroutineScope.launch {
            protocolHandler.handle(url)
        }
    }

    override fun openWindow() {
        showWindow()
    }

    override fun shouldExitAfterInit(): Boolean = shouldExit

    fun handleCommandLineArguments(commandLine: CommandLine, fromSecondInstance: Boolean): String {
        commandLine.enterpriseAuthRequest?.let { enterpriseAuthRequest ->
            coroutineScope.launch {
                enterpriseIntelliJAuthManager.handleCommand(enterpriseAuthRequest)
            }
            // This return leaves the whole method, so install commands and other arguments are
            // ignored when an auth request is present.
            return ""
        }

        // A null from the factory means the command could not be decoded; it is logged and routing
        // continues.
        commandLine.installCommand?.let { base64encodedCommand ->
            installCommandFactory.create(base64encodedCommand)?.also { installCommands ->
                installCommandHandlers.handle(installCommands, false)
            } ?: Logger.error("Provided malformed install command: $base64encodedCommand")
        }

        val nonOptionParameters = commandLine.arguments.filter { argument ->
            argument.isNotEmpty() && argument != "\"\"" && !argument.startsWith("-")
        }

        // The first non-option argument is skipped by drop(1). With --minimize and only one
        // non-option argument nothing is launched, and the window is not shown either.
        if (nonOptionParameters.size > 1 || "--minimize" in commandLine.arguments) {
            nonOptionParameters.drop(1).forEach { commandLineParam ->
                // strip quotes (") and encode spaces as %20
                val formattedCommand = commandLineParam.replace("\"", "").replace(" ", "%20")

                coroutineScope.launch {
                    protocolHandler.handle(formattedCommand)
                }
            }
        } else if (fromSecondInstance) {
            // Only a second instance with no extra parameters brings up the window.
            showWindow()
        }

        return ""
    }

    fun blurTokens(args: Array<String>): String {
        // Blur the tokens
        val mutableArgs = mutableListOf(*args)
        // Collects the position after each token flag, where its value sits.
        val indices = mutableArgs.mapIndexedNotNull { index, arg ->
            if (arg == "--enterprise-auth-token" || arg == "--enterprise-auth-callback-token") index + 1 else null
        }
        for (index in indices) {
            // A flag given as the last argument has no value, so its index is out of range.
            // Example: --enterprise-auth-token abc logs as --enterprise-auth-token *****.
            if (index < mutableArgs.size) {
                mutableArgs[index] = "*****"
            }
        }
        return mutableArgs.joinToString(" ")
    }
}
