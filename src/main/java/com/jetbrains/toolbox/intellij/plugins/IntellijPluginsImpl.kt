/*
 * Handles plugin files for IntelliJ-based tools, that is, tools with an intellijExtension. The
 * installer copies an unpacked plugin into the IDE's plugins directory. The disabled-plugins
 * manager reads and writes disabled_plugins.txt in the config directory. The version detector
 * reads the version tag from plugin.xml inside the jars in lib. The orphan cleaner uses a Cleaner
 * to delete unpacked files once their owner object is unreachable. Directory paths come from
 * IntellijDirectoriesPathResolver, and each operation returns early when it yields null.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.lang.ref.Cleaner
import java.security.MessageDigest
import java.util.zip.ZipFile
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Copies an unpacked plugin into the plugins directory of an IDE, replacing an older copy.
 */
class IntellijPluginInstallerImpl(
    private val fileSystem: FileSystem,
    private val pathResolver: IntellijDirectoriesPathResolver,
) : ToolPluginInstaller {
    override fun matches(tool: InstalledTool): Boolean = tool.intellijExtension != null

    override suspend fun installPlugin(toolInstance: ToolInstance, pluginId: PluginId, pluginPath: Path?): Path? {
        pluginPath ?: return null
        val pluginsDirectory = pathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return null
        // An unpacked archive holds the plugin's own directory, or is that directory itself.
        val source = fileSystem.listOrNull(pluginPath)?.singleOrNull()?.takeIf { fileSystem.metadataOrNull(it)?.isDirectory == true } ?: pluginPath
        val target = pluginsDirectory.resolve(source.name)
        Logger.info { "Installing plugin ${pluginId.id} into $target" }
        // The old copy is deleted first, so files of an earlier version don't stay mixed in with
        // the new ones.
        fileSystem.deleteRecursively(target, mustExist = false)
        // The plugins directory may not exist yet for a fresh IDE.
        fileSystem.createDirectories(pluginsDirectory)
        fileSystem.copyRecursively(source, target)
        return target
    }
}

/**
 * An IDE keeps the ids of its disabled plugins in "disabled_plugins.txt" in its config directory, one a line.
 */
class IntelliJDisabledPluginsManagerImpl(
    private val fileSystem: FileSystem,
    private val pathResolver: IntellijDirectoriesPathResolver,
) : ToolDisabledPluginsManager {
    override fun matches(toolInstance: ToolInstance): Boolean = toolInstance.tool.intellijExtension != null

    private suspend fun file(toolInstance: ToolInstance): Path? =
        pathResolver.resolveConfigurationDirectoryPath(toolInstance)?.resolve("disabled_plugins.txt")

    override suspend fun getDisabledPluginsIds(toolInstance: ToolInstance): List<PluginId> {
        val file = file(toolInstance)?.takeIf { fileSystem.exists(it) } ?: return emptyList()
        // A missing file gives an empty list. Lines are trimmed and blank ones dropped, so " a
        // \n\nb" gives [a, b].
        return fileSystem.read(file) { readUtf8() }.lines().map { it.trim() }.filter { it.isNotEmpty() }.map { PluginId(it) }
    }

    override suspend fun saveDisabledPluginsIds(toolInstance: ToolInstance, ids: List<PluginId>) {
        val file = file(toolInstance) ?: return
        file.parent?.let { fileSystem.createDirectories(it) }
        // Each id is followed by a newline, so an empty list leaves an empty file rather than
        // deleting it.
        fileSystem.write(file) { writeUtf8(ids.joinToString("") { it.id + "\n" }) }
    }

    override suspend fun removeDisabledPluginsIds(toolInstance: ToolInstance) {
        val file = file(toolInstance) ?: return
        // mustExist = false makes deleting an absent file a no-op.
        fileSystem.delete(file, mustExist = false)
    }
}

/**
 * Reads `<version>` from the plugin.xml in the jars of the plugin's lib directory.
 */
class IntellijPluginVersionDetectorImpl(private val fileSystem: FileSystem) : IntellijPluginVersionDetector {
    /**
     * The lazy group together with the trailing \s* strips inner padding, so "<version> 1.2
     * </version>" gives "1.2".
     */
    private val versionRegex = Regex("<version>\\s*([^<]+?)\\s*</version>")

    override suspend fun detectPluginVersion(pluginPath: Path): BuildNumber? {
        // A missing or unlistable lib directory gives null. Jars are tried in listing order, and
        // the first one with a readable version wins.
        val jars = fileSystem.listOrNull(pluginPath.resolve("lib"))?.filter { it.name.endsWith(".jar") } ?: return null
        for (jar in jars) {
            val version = try {
                ZipFile(jar.toFile()).use { zip ->
                    val entry = zip.getEntry("META-INF/plugin.xml") ?: return@use null
                    zip.getInputStream(entry).use { versionRegex.find(it.readBytes().decodeToString())?.groupValues?.get(1) }
                }
            } catch (e: Exception) {
                Logger.debug { "Unable to read $jar: $e" }
                null
            }
            if (version != null) return BuildNumber(version)
        }
        return null
    }
}

/**
 * Deletes unpacked plugin files nobody installed, once what holds them is no longer reachable.
 */
interface ToolPluginOrphanedBinariesCleaner {
    fun deleteWhenUnreachable(owner: Any, path: Path)
}

class ToolPluginOrphanedBinariesCleanerImpl(
    private val fileSystem: FileSystem,
    private val cleaner: Cleaner,
) : ToolPluginOrphanedBinariesCleaner {
    override fun deleteWhenUnreachable(owner: Any, path: Path) {
        // This local copy means the cleanup lambda captures only the FileSystem and the path, not
        // this instance.
        val fileSystem = fileSystem
        cleaner.register(owner) {
            // A failed deletion in the cleanup action is ignored.
            runCatching { fileSystem.deleteRecursively(path, mustExist = false) }
        }
    }
}

/** A name-based id: the same text always gives the same id. */
@OptIn(ExperimentalUuidApi::class)
internal fun String.toUuid(): Uuid =
    Uuid.fromByteArray(MessageDigest.getInstance("MD5").digest(toByteArray()))
