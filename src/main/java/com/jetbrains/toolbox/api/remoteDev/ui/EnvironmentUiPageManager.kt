package com.jetbrains.toolbox.api.remoteDev.ui

/** Shows a plugin's pages in the program's window. */
interface EnvironmentUiPageManager {
    fun showPluginEnvironmentsPage()
    fun showPluginEnvironmentsPage(expandedNewEnvironmentForm: Boolean)
    /** Opens an environment's page; waits for the connection when asked. */
    suspend fun showEnvironmentPage(environmentId: String, waitUntilConnected: Boolean = false): Boolean
}
