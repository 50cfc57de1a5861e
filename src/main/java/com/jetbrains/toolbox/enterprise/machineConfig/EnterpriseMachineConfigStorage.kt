/*
 * Reads and writes enterprise machine configs kept as two files, one at an admin path and one at a
 * user path, parsed and serialized through TbeMachineConfigFactory. Both reads go through
 * readConfig, which returns null instead of throwing when a file is missing, unreadable or
 * unparsable. In snapshot builds an environment variable can stand in for the admin file with an
 * in-memory config. Saving writes a temporary file and then moves it onto the user path, and
 * removal deletes that path; errors in both are logged rather than thrown.
 */
package com.jetbrains.toolbox.enterprise.machineConfig

import com.jetbrains.app.os.Os
import com.jetbrains.tbe.config.machine.IdeAnalyticsConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.io.isReadable
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.common.io.safeAtomicMove
import java.security.cert.X509Certificate
import kotlin.time.Instant
import kotlin.uuid.Uuid
import okio.FileSystem
import okio.buffer
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class EnterpriseMachineConfigStorage(
    @VisibleForTesting val adminConfigPath: Path,
    @VisibleForTesting val userConfigPath: Path,
    private val fileSystem: FileSystem,
) {

    fun readAdminConfig(): TbeMachineConfig? {
        // In snapshot builds a non-blank TBE_DEBUG_HOST skips the admin file entirely and returns
        // a config whose server URL is that host, with every optional field null or empty.
        if (Build.isSNAPSHOT) {
            System.getenv("TBE_DEBUG_HOST")?.nullIfBlank()?.let { host ->
                Logger.error("Using TBE DEBUG MODE")
                return object : TbeMachineConfig {
                    override val tbeServerUrl: String = host
                    override val companyName: String = "TBE Debug"
                    override val companyLogoUrl: String? = null
                    override val overriddenAuthorization: String? = null
                    override val expiresAt: Instant? = null
                    override val httpsTrustStore: List<X509Certificate> = emptyList()
                    override val browserUrl: String? = null
                    override val additionalHeaders: Map<String, String> = emptyMap()
                    override val ideAnalytics: IdeAnalyticsConfig? = null
                    override val organizationSignatureManifest: String? = null
                }
            }
        }
        return readConfig(adminConfigPath).also {
            // The writability check runs only when a config was actually loaded, so a missing or
            // broken admin file logs no extra warning.
            if (it == null) return@also
            if (fileSystem.isWritable(adminConfigPath))
                Logger.warn("The admin enterprise config at $adminConfigPath is user-writable")
        }
    }

    fun readUserConfig(): TbeMachineConfig? {
        return readConfig(userConfigPath)
    }

    /**
     * Any exception is logged and swallowed, so the caller gets no result or error to check.
     */
    fun saveUserConfig(config: TbeMachineConfig) {
        try {
            // A missing file is fine, but an existing file that cannot be written stops the save
            // before any temporary file is created.
            if (fileSystem.exists(userConfigPath)) {
                if (!fileSystem.isWritable(userConfigPath)) {
                    Logger.error("The user enterprise config file at $userConfigPath exists and is not writeable, can't save the config!")
                    return
                }
            }
            // Write to a temporary file first, then move it over the target
            val tempPath = (userConfigPath.parent
                ?.resolve(Uuid.random().toString())
                ?: StandardPaths.toolboxCacheLocation
                    .resolve(Uuid.random().toString())
                    .resolve(userConfigPath.name))
                    .also {
                        it.parent?.let { parent -> fileSystem.createDirectories(parent) }
                    }
            fileSystem.sink(tempPath).buffer().use { bufferedSink ->
                bufferedSink.write(TbeMachineConfigFactory.toConfigData(config))
            }
            // On Windows the existing target is deleted before the move.
            if (Os.isWindows()) fileSystem.delete(userConfigPath)
            userConfigPath.parent?.let { fileSystem.createDirectories(it) }
            safeAtomicMove(fileSystem, tempPath, userConfigPath)
            // The parent is deleted only when the temporary file used its own random cache
            // subdirectory, never when it sat beside the target.
            if (tempPath.parent != userConfigPath.parent) tempPath.parent?.let { fileSystem.delete(it) }
            Logger.info("The user enterprise config has been successfully saved at $userConfigPath")
        } catch (e: Exception) {
            Logger.error(e, "The user enterprise config can't be saved at $userConfigPath")
        }
    }

    fun removeUserConfig() {
        try {
            fileSystem.delete(userConfigPath)
        } catch (e: Exception) {
            Logger.error(e, "The user enterprise config can't be removed at $userConfigPath")
        }
    }

    /**
     * Returns null for a missing file, and also for an unreadable file or a read or parse error,
     * each of which logs a warning.
     */
    private fun readConfig(
        filePath: Path,
    ): TbeMachineConfig? {
        return try {
            if (!fileSystem.exists(filePath)) return null
            if (!fileSystem.isReadable(filePath)) {
                Logger.warn("The enterprise config at $filePath is not user-readable, skipping")
                return null
            }
            fileSystem.source(filePath).buffer().use { bufferedSource ->
                try {
                    TbeMachineConfigFactory.fromConfigData(bufferedSource.readByteArray())
                } catch (e: Exception) {
                    Logger.warn(e, "Couldn't parse the enterprise config at $filePath")
                    null
                }
            }
        } catch (e: Exception) {
            Logger.warn(e, "Couldn't read the enterprise config at $filePath")
            null
        }
    }
}
