package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.ReSharperTool

/**
 * Runs the ReSharper installer for one product of the pack.
 */
interface ReSharperInstaller {
    suspend fun install(reSharperTool: ReSharperTool)

    suspend fun uninstall(reSharperTool: ReSharperTool)

    suspend fun getWizardArguments(reSharperTool: ReSharperTool): List<String>
}
