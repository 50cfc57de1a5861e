/*
 * Runs remote commands over OpenSSH for one connection id. executeCommand packs the argument
 * array, its flags and the current prompt handler into an OpenSshCommand.Execute.
 * executeWithLogAndAuthentication then asks a lazily built runner for a process on the IO
 * dispatcher, optionally dumps its output and forwards its events to the event handler.
 * withPromptHandler yields a copy that shares every other dependency but builds its own runner.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshCommand
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshProcess
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshRunnerFactory
import com.jetbrains.app.daemon.openssh.impl.runner.SshListener
import com.jetbrains.app.daemon.openssh.impl.runner.ValidatedSshConfig
import com.jetbrains.app.daemon.openssh.SshConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OpenSshConnection internal constructor(
    override val sshConnectionId: SshConnectionId,
    private val validatedConfig: ValidatedSshConfig,
    private val openSshFactory: OpenSshRunnerFactory,
    private val sshOutputDump: SshOutputDumpImpl?,
    private val openSshConfig: OpenSshConfig,
    private val promptHandler: SshPromptHandler,
    private val sshListeners: List<SshListener>,
    internal val eventHandler: ToolboxSshEventHandler?,
    private val scope: CoroutineScope
) : SshConnection {
    /**
     * Built on the first command from the validated config, the OpenSSH config and the listeners,
     * then reused by every later command of this instance; copies made by withPromptHandler start
     * with their own unbuilt runner.
     */
    private val runner by lazy {
        openSshFactory.create(
            validatedConfig,
            openSshConfig,
            sshListeners,
        )
    }

    /**
     * Only the prompt handler differs; the scope, the output dump and the event handler are the
     * same objects, so events from both instances reach one handler.
     */
    fun withPromptHandler(promptHandler: SshPromptHandler): OpenSshConnection {
        return OpenSshConnection(
            sshConnectionId,
            validatedConfig,
            openSshFactory,
            sshOutputDump,
            openSshConfig,
            promptHandler,
            sshListeners,
            eventHandler,
            scope
        )
    }

    private suspend fun executeWithLogAndAuthentication(command: OpenSshCommand): OpenSshProcess {
        return withContext(Dispatchers.IO) {
            val process = runner.createProcess(command)
            sshOutputDump?.dumpOutput(sshConnectionId, process)
            // Forward the process events to the event handler in the background
            scope.launch {
                // Launched in the connection's scope rather than the withContext block, so the
                // process is returned at once while collection goes on until the event flow ends
                // or the scope is cancelled; events are drained even when eventHandler is null.
                process.events.collect {
                    eventHandler?.handle(process, it)
                }
            }
            process
        }
    }

    override suspend fun executeCommand(
        command: Array<String>,
        redirectStderrToStdout: Boolean,
        allocateDynamicProxy: Boolean,
        allocatePty: Boolean
    ): OpenSshProcess {
        val openSshCommand = OpenSshCommand.Execute(
            command = command.toList(),
            ptyAllocation = allocatePty,
            dynPortFwdOrProxyRequest = allocateDynamicProxy,
            redirectStderrToStdout = redirectStderrToStdout,
            promptHandler = promptHandler
        )
        return executeWithLogAndAuthentication(openSshCommand)
    }
}
