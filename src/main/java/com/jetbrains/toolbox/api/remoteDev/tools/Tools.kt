package com.jetbrains.toolbox.api.remoteDev.tools

import com.jetbrains.toolbox.api.localization.LocalizableString

/** Which IDE a link or plugin asks for: a product code, a build, or any. */
data class ToolHint(val value: String) {
    companion object {
        val any: ToolHint = ToolHint("")
    }
}

/** An IDE installed on an environment. */
data class ToolDetails(val productCode: String, val buildNumber: String, val installationPath: String?)

/** How starting an IDE ended. */
sealed interface ToolLaunchResult {
    data class Success(val pid: Long? = null) : ToolLaunchResult
    data class AlreadyRunning(val pid: Long?) : ToolLaunchResult
    data class Failed(val error: Throwable?, val message: LocalizableString) : ToolLaunchResult
}

/** Told by the program when it starts and stops a plugin's IDEs. */
interface ToolLifetimeListener {
    suspend fun onToolLaunchRequest(toolDetails: ToolDetails?, projectPath: String?) {}
    suspend fun onToolLaunchAttempt(toolDetails: ToolDetails, projectPath: String? = null) {}
    suspend fun onToolLaunchResult(toolDetails: ToolDetails, result: ToolLaunchResult) {}
    suspend fun onToolLaunchResult(toolDetails: ToolDetails, projectPath: String?, result: ToolLaunchResult) =
        onToolLaunchResult(toolDetails, result)
    suspend fun onToolShutdown(toolDetails: ToolDetails) {}
}
