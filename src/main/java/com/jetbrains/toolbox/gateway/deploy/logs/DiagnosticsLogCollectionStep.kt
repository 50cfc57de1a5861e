/*
 * Runs the provider's and the environment's diagnostic collectors, whichever exist, into a fresh
 * temporary folder and returns that folder for the log archive. Progress grows by an equal share
 * as each collector finishes.
 */
package com.jetbrains.toolbox.gateway.deploy.logs

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.flow.MutableStateFlow
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

/** What the environment's plugin adds to the logs, in a "Diagnostics" folder of the folder it returns. */
class DiagnosticsLogCollectionStep(
    private val environmentId: DevEnvironmentId,
    private val environmentCollector: DiagnosticInfoCollector?,
    private val providerCollector: DiagnosticInfoCollector?,
    private val fileUtils: FileUtils,
    private val fileSystem: FileSystem,
) : LogCollectionStep {
    override val title: LocalizableString = trl("Collecting diagnostic information")

    override suspend fun isApplicable(): Boolean = environmentCollector != null || providerCollector != null

    override suspend fun collect(progress: MutableStateFlow<Float>): Path? {
        val outputDirectory = fileUtils.createTempDirectory("diagnostics").toOkioPath()
        val folder = outputDirectory.resolve("Diagnostics").also { fileSystem.createDirectories(it) }
        Logger.info("Collecting diagnostic information for $environmentId")
        // The provider's collector runs first; with both present, progress goes to 0.5 and then to
        // 1.
        val collectors = listOfNotNull(providerCollector, environmentCollector)
        collectors.forEachIndexed { index, collector ->
            collector.collectAdditionalDiagnostics(folder.toNioPath())
            progress.value = (index + 1f) / collectors.size
        }
        // The parent of Diagnostics is returned, so the archive holds a Diagnostics folder rather
        // than loose files.
        return outputDirectory
    }
}
