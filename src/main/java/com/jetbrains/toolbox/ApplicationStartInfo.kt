package com.jetbrains.toolbox

/** What a start was asked to do, as far as the bootstrap needs it. */
interface ApplicationStartInfo {
    val arguments: Array<String>
    val isTrace: Boolean
    val type: ApplicationStartType
}

/** Who started the process (`--command-origin`). */
enum class ApplicationStartType {
    APP,
    AGENT,
    UNKNOWN,
}
