package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.tinylog.kotlin.Logger

class TbeTestCommandExecutor : KoinComponent {
    
    /**
     * Resolved lazily by Koin on first use, so constructing the executor does not need these
     * dependencies bound yet.
     */
    private val diskUsageManager: DiskUsageManager by inject()
    private val licenseAgreementManager: LicenseAgreementManager by inject()
    private val pluginManager: PluginManager by inject()
    private val codeCanvasCommandExecutor: CodeCanvasCommandExecutor by inject()

    // Runs the command and turns any failure into a failed result.
    suspend fun execute(command: TbeAccessCommand): TbeAccessCommandResult {
        Logger.debug("execute command: $command")
        
        return try {
            executeCommand(command)
        } catch (t: Throwable) {
            // The stack trace goes only to the log; the caller receives just the message.
            Logger.warn(t, "failed to execute command")
            // A throwable with a null message still yields a non-empty failure text.
            TbeAccessCommandResult.Failed(t.message ?: "failed to execute")
        }
    }
    
}
