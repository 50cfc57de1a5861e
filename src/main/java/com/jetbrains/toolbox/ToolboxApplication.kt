package com.jetbrains.toolbox

import kotlinx.serialization.Serializable
import org.koin.core.Koin

/** The running main instance, as the IPC sees it. */
interface ToolboxApplication {
    val koin: Koin

    fun handleMessageFromSecondInstance(isAgent: Boolean, args: Array<out String>): CommandLineResult
}

/** The answer to a forwarded command line: the exit code and the output the second process prints. */
@Serializable
data class CommandLineResult(val result: Int, val output: String, val error: String)
