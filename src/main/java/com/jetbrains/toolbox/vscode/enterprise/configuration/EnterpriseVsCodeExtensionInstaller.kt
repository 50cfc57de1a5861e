/*
 * Installs a tool's configured auto-install VS Code extensions, skipping those already recorded
 * for the tool. It parses the remaining raw ids and hands them to VsCodeExtensionInstaller. Only
 * successful installs are added to the cache, so failed extensions are tried again on a later
 * call. Ids that cannot be parsed are logged and dropped on every run.
 */
package com.jetbrains.toolbox.vscode.enterprise.configuration

import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.vscode.VsCodeExtensionId
import com.jetbrains.toolbox.vscode.VsCodeExtensionInstaller
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class EnterpriseVsCodeExtensionInstaller(
    private val vscodeExtensionInstaller: VsCodeExtensionInstaller,
    private val alreadyInstalledExtensionsCache: EnterpriseAlreadyInstalledExtensionsCache
) {

    suspend fun installExtensions(config: ToolV2, toolInstance: ToolInstance) {
        val alreadyInstalled = alreadyInstalledExtensionsCache.get(config.toolId)
        // Skipping happens on raw strings before parsing; e.g. with ["a.b", "x"] configured and
        // "a.b" cached, only "x" is parsed. A null list yields nothing.
        val toInstall = config.autoinstalledExtensions
            ?.filterNot { it in alreadyInstalled }
            ?.mapNotNull { parseExtensionId(it) }
            ?: emptyList()

        if (toInstall.isEmpty()) {
            Logger.info("No VsCode extensions to install")
            return
        }

        // The result splits into installed ids and a map from each failed id to its reason.
        val (successful, failed) = vscodeExtensionInstaller.installExtensions(toolInstance, toInstall)
        if (successful.isNotEmpty()) {
            Logger.info("Successfully installed extensions: $successful")
        }
        if (failed.isNotEmpty()) {
            val formatted = failed.entries.joinToString("\n") { (k, v) -> "${k.qualifiedId}: $v" }
            Logger.error { "Failed to install extensions:\n$formatted" }
        }
        // Merging with the earlier set keeps previously recorded ids; failures are left out.
        alreadyInstalledExtensionsCache.set(config.toolId, alreadyInstalled + successful.map { it.qualifiedId })
    }

    /**
     * Returns null for an id that does not parse, logging it.
     */
    private fun parseExtensionId(rawId: String): VsCodeExtensionId? {
        val res = VsCodeExtensionId.fromString(rawId)
        if (res == null) {
            Logger.error { "Failed to parse extension ID: $rawId" }
        }
        return res
    }
}
