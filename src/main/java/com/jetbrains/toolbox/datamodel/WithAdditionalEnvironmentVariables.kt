package com.jetbrains.toolbox.datamodel

/**
 * A step or command that runs with extra environment variables and IDE options.
 */
interface WithAdditionalEnvironmentVariables<T> {
    val intellijOptions: AdditionalInstallStep.IntelliJOptions?
    val additionalEnvironmentVariables: Map<String, String>

    operator fun plus(env: Pair<String, String>): T
}
