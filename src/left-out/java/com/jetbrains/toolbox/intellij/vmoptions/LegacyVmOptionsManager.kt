package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.LiteLocalFeedItem
import com.jetbrains.toolbox.datamodel.IntelliJPlatformData
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger

class LegacyVmOptionsManager(
    private val fileSystem: FileSystem,
    private val vmOptionsValidator: VmOptionsValidator,
) {
    /**
     * Validates and fixes the VM options according to what is required by the platform data.
     *
     * @param path The path where the VM options file lives on disk.
     * @param editor The editor where the current VM options are.
     * @param intelliJPlatformData The platform data.
     */
    fun validateAndSave(
        path: Path,
        editor: IntellijVmOptionsEditor,
        intelliJPlatformData: IntelliJPlatformData?,
    ) {
        // Without platform data the editor is left untouched.
        intelliJPlatformData ?: return

        // Incompatible prefixes are removed first, so the settings checks below work on the pruned
        // option set.
        intelliJPlatformData.incompatibleVmoptions.forEach { editor.removeOptionsByPrefix(it) }

        ensureCorrectSettings(
            vmOptionsEditor = editor,
            defaultVmOptionsContent = intelliJPlatformData.vmoptionsContent,
            vmOptionsPath = path,
        )
    }

    /**
     * Ensures the Xmx option, disables the platform updater and adjusts the temporary
     * and notification system properties.
     *
     * @param vmOptionsEditor The editor where the current VM options are.
     * @param defaultVmOptionsContent The platform default VM options.
     * @param vmOptionsPath The path where the VM options file lives on disk.
     */
    private fun ensureCorrectSettings(
        vmOptionsEditor: IntellijVmOptionsEditor,
        defaultVmOptionsContent: String,
        vmOptionsPath: Path,
    ) {
        // The platform defaults are parsed exactly like a file on disk and serve as the reference
        // for the Xmx check.
        val defaultVmOptions = defaultVmOptionsContent.lines().createFromLines()
        vmOptionsValidator.ensureXmxOption(
            defaultVmOptions,
            vmOptionsPath,
            vmOptionsEditor,
        )

        // disables the platform built-in updater
        val platformUpdater = vmOptionsEditor.getSystemProperty("ide.no.platform.update")?.value
        // Any value other than exactly "true", including a missing property, is overwritten.
        if (platformUpdater != "true") {
            Logger.info("ensureCorrectSettings: setting ide.no.platform.update to true in ${vmOptionsPath}")
            vmOptionsEditor.setSystemProperty("ide.no.platform.update", "true")
        }

        vmOptionsValidator.removeTempSystemOptions(vmOptionsEditor)
        vmOptionsValidator.ensureIdeNotificationProperties(vmOptionsEditor)
    }

    /**
     * Creates a VM options editor by reading the VM Options file at the provided path.
     *
     * @param path The path where the VM options file lives on disk.
     */
    fun createEditor(path: Path): IntellijVmOptionsEditor {
        // The whole file is read and decoded as UTF-8; a missing file makes the file system throw.
        val fileContent = fileSystem.source(path).buffer().use { it.readByteArray() }.decodeToString()
        return fileContent.lines().createFromLines()
    }

    fun getVmOptionsPath(item: LiteLocalFeedItem): Path {
        val applicationDirPath = item.applicationDir.path.toPath()
        // Example: an application dir /opt/apps/idea gives /opt/apps/idea.vmoptions beside it; a
        // root path has no parent and throws.
        return applicationDirPath.parent!!.resolve(applicationDirPath.name + ".vmoptions")
    }

    /**
     * Blank lines are dropped and the rest trimmed, so the editor never holds empty options.
     */
    private fun List<String>.createFromLines(): IntellijVmOptionsEditor {
        return IntellijVmOptionsEditor(
            this.filterNot { it.isBlank() }.map { line -> VmOption.createVmOption(line.trim()) }
        )
    }
}
