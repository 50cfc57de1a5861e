/*
 * Turns a downloaded package into a directory the next channel step can use. handle first creates
 * a temp directory named after the build id. It then picks an extractor through
 * findPackageExtractorFor and runs it on the downloaded file, returning Unpacked with that
 * directory on success. Package types whose payload is the file itself skip the injected
 * extractors and use copyPackageExtractor. Any exception during extraction becomes a cancel
 * request or an install failure, after which safeDelete removes the temp directory.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.common.io.setExecutable
import com.jetbrains.toolbox.packageextractor.PackageExtractor
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.Unpacking
import com.jetbrains.toolbox.tools.model.FailedUpdate
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger
import java.nio.file.Path as NioPath

/**
 * Extracts the archive `file` from [state] into a temp directory created with [FileUtils.createTempDirectory]
 * named after the build id, using the matching `PackageExtractor` from [packageExtractors].
 *
 * On success returns `Unpacked`, on cancellation `Request.Cancel`, otherwise
 * `InstallFailed(FailedToCreateTempDirectory)` or `InstallFailed(FailedToExtractPackage)`.
 */
@VisibleForTesting
internal class UnpackStateWorker(
    private val fileSystem: FileSystem,
    private val packageExtractors: List<PackageExtractor>,
    private val fileUtils: FileUtils
) : ChannelStateWorker<Unpacking> {
    override val state: KClass<Unpacking>
        get() = Unpacking::class

    override suspend fun handle(state: Unpacking): ChannelEvent {
        val build = state.build.build
        // Creating the directory is handled apart from extraction so its error message reaches
        // FailedToCreateTempDirectory; nothing exists to clean up yet at this point.
        val tmpDir = try {
            fileUtils.createTempDirectory(build.id.value).toOkioPath()
        } catch (e: Exception) {
            Logger.error(e, "Failed to create temp directory")
            return ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.FailedToCreateTempDirectory(e.message))
        }

        return try {
            val extractor = findPackageExtractorFor(build.type, build.command?.toNioPath())
            if (extractor == null) {
                Logger.error("Cannot find an extractor for package type ${build.type}")
                return ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.FailedToExtractPackage)
            }

            extractor.extract(
                archive = state.file.toNioPath(),
                destinationDirectory = tmpDir.toNioPath(),
                stripDirectories = build.stripDirectories
            )

            ChannelEvent.Unpacked(tmpDir)
        } catch (e: Exception) {
            // CancellationException is the type coroutine cancellation throws on the JVM, so a
            // cancelled extraction is turned into a cancel request event rather than being
            // rethrown.
            val result = when (e) {
                is CancellationException -> {
                    Logger.info("Unpacking to '$tmpDir' canceled")
                    ChannelEvent.Request.Cancel
                }
                else -> {
                    Logger.error(e, "Failed to extract package to '$tmpDir'")
                    ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.FailedToExtractPackage)
                }
            }
            // Only a failed extraction is cleaned up; on success the directory is passed on with the event
            Logger.info("Removing partially extracted files from $tmpDir")
            // Cleanup runs before the chosen event is returned; a failing delete is only logged
            // inside safeDelete and does not replace that event.
            tmpDir.toNioPath().safeDelete()
            result
        }
    }

    /**
     * Removes the directory tree through the injected fileSystem, the same one the copy extractor
     * writes with; an exception is logged and dropped.
     */
    private fun NioPath.safeDelete() {
        try {
            this@UnpackStateWorker.fileSystem.deleteRecursively(this.toOkioPath())
        } catch (e: Exception) {
            Logger.error(e, "Couldn't remove temp directory at '$this'")
        }
    }

    private fun findPackageExtractorFor(
        packageType: ApplicationPackageType,
        command: NioPath?
    ): PackageExtractor? {
        // Maps the package type to the extension an extractor must list. For example, TarGz
        // becomes "tar.gz", and the first entry in packageExtractors whose set contains it is
        // used. Unknown yields null, which handle reports as FailedToExtractPackage.
        val extension = when (packageType) {
            ApplicationPackageType.Nsis -> FileExtension("exe")
            // For these types the downloaded file itself is the payload, so they bypass the
            // injected extractors and get a copying extractor instead.
            ApplicationPackageType.Run,
            ApplicationPackageType.InnoSetup,
            ApplicationPackageType.AppImage,
            ApplicationPackageType.Copy -> return copyPackageExtractor(command)
            ApplicationPackageType.Dmg -> FileExtension("dmg")
            ApplicationPackageType.Zip -> FileExtension("zip")
            ApplicationPackageType.TarGz -> FileExtension("tar.gz")
            ApplicationPackageType.ToolboxWpf -> FileExtension("toolbox_wpf")
            ApplicationPackageType.ElectronBuilderNsis -> FileExtension("nsiselectronbuilder")
            ApplicationPackageType.Unknown -> return null
        }

        return packageExtractors.find { it.supportedArchiveExtensions.contains(extension) }
    }

    private fun copyPackageExtractor(command: NioPath?) =
        object : PackageExtractor {
            // Empty because this extractor is never matched by extension; findPackageExtractorFor
            // returns it directly.
            override val supportedArchiveExtensions: Set<FileExtension>
                get() = emptySet()

            override suspend fun extract(archive: NioPath, destinationDirectory: NioPath, stripDirectories: Int) {
                // The copy is named after command when one is given, otherwise it keeps the
                // downloaded file's name; stripDirectories is ignored because no directory tree is
                // unpacked.
                val exeName = command ?: archive.fileName
                val dstPath = destinationDirectory.resolve(exeName)
                fileSystem.copy(archive.toOkioPath(), dstPath.toOkioPath())
                fileSystem.setExecutable(dstPath.toOkioPath(), true)
            }
        }
}
