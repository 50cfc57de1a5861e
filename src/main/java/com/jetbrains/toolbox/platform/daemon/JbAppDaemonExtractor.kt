/*
 * Unpacks the daemon archive shipped inside the app's installation directory into a target folder
 * chosen by the caller. extractTo resolves a relative archive path for the current OS against the
 * installation path and checks that the file exists. It then hands the file to the first injected
 * extractor whose supported extensions include tar.gz. A missing archive and a missing extractor
 * both end in an IllegalStateException, and nothing is extracted in either case.
 */
package com.jetbrains.toolbox.platform.daemon

import com.jetbrains.app.daemon.client.DaemonExtractor
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.packageextractor.PackageExtractor
import java.nio.file.Paths
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

/**
 * Extracts the jetbrainsd archive that is packaged within the JB app distribution.
 * See [daemonArchiveInDistribution]
 */
class JbAppDaemonExtractor(
    private val fileSystem: FileSystem,
    private val integrationManager: OSIntegrationManager,
    private val packageExtractors: List<PackageExtractor>
) : DaemonExtractor {
    override suspend fun extractTo(target: java.nio.file.Path) {
        val installationPath = integrationManager.installationPath
        // The okio division operator joins the relative path onto the installation path. On Mac,
        // the path goes through the bundle's Contents folder.
        val archiveFile = installationPath / daemonArchiveInDistribution().toOkioPath()
        if (!fileSystem.exists(archiveFile)) {
            throw IllegalStateException("jetbrainsd archive not found at: $archiveFile")
        }
        Logger.debug { "Found jetbrainsd archive: $archiveFile" }

        val fileExtension = FileExtension("tar.gz")
        val extractor = packageExtractors.find { fileExtension in it.supportedArchiveExtensions }
            ?: throw IllegalStateException("No extractor found for tar.gz archives")

        // The archive path is converted back to a NIO path because extract takes NIO paths.
        extractor.extract(archiveFile.toNioPath(), target, 0)
        Logger.debug { "Successfully unpacked jetbrainsd archive to: $target" }
    }

    private fun daemonArchiveInDistribution(): java.nio.file.Path = when (Os.getCurrent()) {
        Os.Mac -> Paths.get("Contents", "jetbrainsd", "jetbrainsd.app.tar.gz")
        Os.Linux -> Paths.get("jetbrainsd", "jetbrainsd.tar.gz")
        Os.Windows -> Paths.get("jetbrainsd", "jetbrainsd.tar.gz")
    }
}
