/*
 * Rewrites an IDE's .vmoptions file when the IntelliJ extension on a tool instance's channel
 * changes. applySettings copies the instance with that extension's vmoptions location, -Xmx and
 * IDE directories replaced, then passes the old and new instances to updateVmOptions.
 * updateVmOptions compares the two extensions, may delete the old file, and edits the target file
 * through VmOptionsManager. Construction also launches vmOptionsUpdaterLoop in the given scope
 * with the tool manager and this updater.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJSettingsUpdater
import com.jetbrains.toolbox.intellij.getIntellij
import com.jetbrains.toolbox.intellij.getIntellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Auxiliary class that is responsible for updating IDE *.vmoptions file.
 */
class VmOptionsUpdater(
    private val vmOptionsManager: VmOptionsManager,
    toolManager: ToolManager,
    private val executablePathProvider: ExecutablePathProvider,
    private val fileSystem: FileSystem,
    coroutineScope: CoroutineScope
) : IntelliJSettingsUpdater {
    init {
        coroutineScope.launch { vmOptionsUpdaterLoop(toolManager, this@VmOptionsUpdater) }
    }

    override suspend fun applySettings(
        toolInstance: ToolInstance,
        defaultVmOptionsLocation: Boolean,
        xmx: String?,
        ideDirectories: IDEDirectories
    ) {
        val oldChannel = toolInstance.channel
        // Only IntelliJ extensions are replaced; every other extension is kept as is and in its
        // order.
        val extensions = oldChannel.extensions.map {
            if (it is IntelliJChannelExtension) {
                it.copy(defaultVmOptionsLocation, xmx, ideDirectories)
            } else {
                it
            }
        }
        val newChannel = oldChannel.copy(extensions = extensions)
        val newToolInstance = toolInstance.copy(channel = newChannel)
        // The untouched original is passed as the source, so the comparison below sees exactly the
        // requested changes.
        updateVmOptions(toolInstance, newToolInstance)
    }

    /**
     * Updates IDE's *.vmoptions file so that it reflects changes between [from] and [to] [ToolInstance]s.
     */
    internal suspend fun updateVmOptions(from: ToolInstance, to: ToolInstance) {
        val tool = to.tool
        val intellijInTo = to.channel.getIntellij() ?: return
        val intellijInFrom = from.channel.getIntellij()
        // Equal extensions mean nothing changed, so the file is not touched; a source without an
        // extension never equals the target, so the file is written.
        if (intellijInFrom == intellijInTo) return

        val vmoptionsPath = getVmoptionsPath(to) ?: return
        val oldVmoptionsPath = getVmoptionsPath(from)
        if (vmoptionsPath != oldVmoptionsPath) {
            Logger.info("Changed .vmoptions file location: $oldVmoptionsPath -> $vmoptionsPath")
            // remove the old file
            if (from.channel.getIntellij()?.defaultVmOptionsLocation == false &&
                to.channel.getIntellij()?.defaultVmOptionsLocation == true &&
                oldVmoptionsPath != null
            ) {
                fileSystem.delete(oldVmoptionsPath)
            }
        }
        logChanges(vmoptionsPath, intellijInFrom, intellijInTo)
        val intellijInfo = tool.getIntellijExtension()
        // The tool's default -Xmx only feeds the validation rules; the channel's own xmx below is
        // what gets applied.
        val xmxToBeAdded = intellijInfo?.defaultXmx?.let { VmOption.createXmxOption(it) }
        val validationRules = VmOptionsManager.ValidationRules(xmxToBeAdded)

        vmOptionsManager.edit(vmoptionsPath, validationRules) {
            // A null xmx writes no -Xmx option in this edit.
            intellijInTo.xmx?.let {
                applyVmOption(VmOption.createXmxOption(it))
            }
            // Records the absolute path of this executable as the IDE's manager.
            setSystemProperty("ide.managed.by.toolbox", executablePathProvider.getAbsolutePath())

            val pathPropertyToPathMap = intellijInTo.ideDirectories.asPropertyToPathMap()
            // Each known directory property is set when the new directories give it a path and
            // removed otherwise, so a directory cleared in settings also leaves the file.
            ideaDirectoryPathProperties.forEach { property ->
                pathPropertyToPathMap[property]?.value?.let {
                    setSystemProperty(property, it.toString())
                } ?: removeSystemProperty(property)
            }
        }
    }

    /**
     * Writes debug lines only for fields that differ; when there was no old extension, the old
     * values are logged as null.
     */
    private fun logChanges(
        vmoptionsPath: Path,
        oldValue: IntelliJChannelExtension?,
        newValue: IntelliJChannelExtension
    ) {
        Logger.debug("==Updated '$vmoptionsPath'==")
        oldValue?.xmx.let { oldXmx ->
            if (oldXmx != newValue.xmx) {
                Logger.debug("-Xmx: $oldXmx -> ${newValue.xmx}")
            }
        }
        oldValue?.ideDirectories.let { oldDirs ->
            if (oldDirs != newValue.ideDirectories) {
                Logger.debug("IDE directories: $oldDirs -> ${newValue.ideDirectories}")
            }
        }
        Logger.debug("=".repeat(80))
    }

}
