/*
 * Lists the plugins bundled with the application and extracts zip archives to disk. available()
 * builds a new list on each call, with SSH always and a dummy plugin only in snapshot builds.
 * unzip copies each archive file under a target directory, rejecting entries that resolve outside
 * it.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.gateway.dummy.DummyRemoteDevExtension
import com.jetbrains.toolbox.gateway.ssh.SshRemoteProvider
import com.jetbrains.toolbox.platform.image.internal.getImage
import com.jetbrains.toolbox.theme.sshBackgroundColors
import com.jetbrains.toolbox.gateway.PluginDescription
import com.jetbrains.toolbox.gateway.PluginOrganization
import java.io.IOException
import kotlin.collections.emptyList
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import okio.openZip
import org.tinylog.kotlin.Logger

object BuiltinPlugins {
    internal fun available(): List<BuiltinPlugin> {
        // listOfNotNull drops the null from non-snapshot builds, giving one entry there and two in
        // snapshot builds, with the dummy first.
        return listOfNotNull(
            if (Build.isSNAPSHOT) {
                BuiltinPlugin(
                    PluginId("dummy"),
                    "Dummy",
                    createPluginDescription("Dummy", "Connect to a client running locally"),
                    Build.buildNumber,
                    getImage(DummyRemoteDevExtension.dummyLogo),
                    "com.jetbrains.toolbox.gateway.dummy.DummyRemoteDevExtension"
                )
            } else null,
            BuiltinPlugin(
                PluginId("ssh"),
                "SSH",
                createPluginDescription("SSH", "Connect to a remote machine via SSH"),
                Build.buildNumber,
                getImage(SshRemoteProvider.sshLogo),
                "com.jetbrains.toolbox.gateway.ssh.SshRemoteDevExtension",
                sshBackgroundColors
            )
        )
    }
}

internal fun createPluginDescription(name: String, description: String): PluginDescription =
    PluginDescription(
        name,
        description,
        PluginOrganization("JetBrains", "https://www.jetbrains.com/"),
        emptyList(),
        null
    )

fun unzip(fileSystem: FileSystem, zipFile: Path, targetDir: Path): List<Path> {
    try {
        val paths = mutableListOf<Path>()

        val zipFs = fileSystem.openZip(zipFile)
        zipFs.listRecursively("/".toPath(), false).forEach { zipPath: Path ->
            val targetFile = targetDir.resolve(zipPath.toString().removePrefix("/"), normalize = true)
            val baseDir = targetDir.normalized()
            if (targetFile.root != baseDir.root || targetFile.segments.size < baseDir.segments.size ||
                targetFile.segments.subList(0, baseDir.segments.size) != baseDir.segments
            ) {
                throw IOException("Archive entry $zipPath resolves outside $targetDir")
            }

            // Directories are created but not recorded, so the result lists files only. A file's
            // parent is created first because it may have no entry of its own.
            if (zipFs.metadata(zipPath).isDirectory) {
                fileSystem.createDirectories(targetFile)
            } else {
                fileSystem.createDirectories(targetFile.parent!!)
                val bytes = zipFs.source(zipPath).buffer().use { zipSource ->
                    zipSource.readByteArray()
                }
                fileSystem.sink(targetFile, false).buffer().use { fileSink ->
                    fileSink.write(bytes)
                }
                paths.add(targetFile)
            }
        }

        return paths
    } catch (e: Exception) {
        Logger.error(e, "Failed to unzip $zipFile to $targetDir")
        throw IOException("Failed to unzip plugin", e)
    }
}
