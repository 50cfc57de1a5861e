/*
 * Prepares a feed install step or command of an IDE before it runs. Both paths first go through
 * withVmoptionsPath, which makes the environment name a VM options file: the path the step already
 * sets, or a temp copy of the IDE's own file. editCopy then rewrites that file. For a step, the
 * listed directories are copied or created under the unscoped path and the log path is set; for a
 * command, only the extra options are added. The wrapper interface lets one withVmoptionsPath
 * serve both AdditionalInstallStep and Command, each returning a new wrapper per added variable.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.additionalInstallStep.InstallStepAdjuster
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsEditor
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Runs the feed's install steps of an IDE against a temporary copy of its VM options: the copy
 * points the IDE at temporary directories and at the step's log directory, carries the step's
 * extra options and drops JVM agents.
 */
class IntelliJInstallStepAdjuster(
    private val vmOptionsManager: VmOptionsManager,
    private val fileSystem: FileSystem,
) : InstallStepAdjuster {

    /** Reads and extends the environment variables of a step or a command. */
    interface EnvPropertiesAccessWrapper<Wrapped, Wrapper : EnvPropertiesAccessWrapper<Wrapped, Wrapper>> {
        val additionalEnvironmentVariables: Map<String, String>
        /**
         * Implementations turn an empty name into null, so no variable with an empty name is ever
         * added.
         */
        val vmoptionsEnvironmentVariable: String?
        operator fun plus(env: Pair<String, String>): Wrapper
        /**
         * Returns the wrapped value with every variable added through plus.
         */
        fun flush(): Wrapped
    }

    /**
     * plus copies the step with the extra variable and wraps the copy; the step passed in is left
     * as it was.
     */
    class AdditionalInstallStepEnv(private val step: AdditionalInstallStep) : EnvPropertiesAccessWrapper<AdditionalInstallStep, AdditionalInstallStepEnv> {
        override val additionalEnvironmentVariables: Map<String, String> get() = step.additionalEnvironmentVariables
        override val vmoptionsEnvironmentVariable: String? get() = step.intellijOptions?.vmoptionsEnvironmentVariable?.takeIf { it.isNotEmpty() }
        override fun plus(env: Pair<String, String>) = AdditionalInstallStepEnv(step.copy(additionalEnvironmentVariables = step.additionalEnvironmentVariables + env))
        override fun flush(): AdditionalInstallStep = step
    }

    /**
     * plus relies on Command's own + operator to add the variable.
     */
    class CommandEnv(private val command: Command) : EnvPropertiesAccessWrapper<Command, CommandEnv> {
        override val additionalEnvironmentVariables: Map<String, String> get() = command.additionalEnvironmentVariables
        override val vmoptionsEnvironmentVariable: String? get() = command.intellijOptions?.vmoptionsEnvironmentVariable?.takeIf { it.isNotEmpty() }
        override fun plus(env: Pair<String, String>) = CommandEnv(command + env)
        override fun flush(): Command = command
    }

    override suspend fun adjustInstallStep(
        installStep: AdditionalInstallStep,
        toolInstance: ToolInstance,
        unscopedInstallPath: Path,
        scopedInstallPath: Path
    ): AdditionalInstallStep? {
        val intellij = installStep.intellijOptions
        // This runs before the null check, so a step without IntelliJ options still gets the VM
        // options variables, pointing at an unedited copy that keeps its agent options.
        val (result, vmoptionsPath) = AdditionalInstallStepEnv(installStep).withVmoptionsPath(unscopedInstallPath, toolInstance)
        if (intellij == null) return result

        editCopy(vmoptionsPath) {
            // The copy is read first, so a directory set in the IDE's VM options wins over the
            // tool's default directories.
            for (property in intellij.dirsToCopy) {
                // The entry names both a directory property and the subdirectory of the copy.
                val directory = resolveDirectory(toolInstance, this, property)
                    ?: error("Can't resolve required config directory $property for ${toolInstance.channel.installationDirectory}")
                // A missing source directory fails the whole step with an IllegalStateException.
                check(fileSystem.exists(directory)) { "Config directory $directory doesn't exist" }
                // The property name itself is the subdirectory, e.g. "idea.config.path" under
                // /tmp/step gives /tmp/step/idea.config.path.
                val copy = unscopedInstallPath / property
                Logger.debug { "${installStep.id}: copying directory $directory to a temp location $copy" }
                fileSystem.copyRecursively(directory, copy)
                setSystemProperty(property, copy.toString())
            }
            // These start empty; nothing is copied into them.
            for (property in intellij.dirsToCreate) {
                val directory = unscopedInstallPath / property
                fileSystem.createDirectories(directory)
                setSystemProperty(property, directory.toString())
            }
            // The log directory is where cleanupInstallStep reads idea.log back.
            setSystemProperty("idea.log.path", scopedInstallPath.toString())
            applyContent(intellij.additionalVmoptionsContent)
        }
        return result
    }

    /**
     * Unlike adjustInstallStep, the environment is untouched and no copy is made when there is no
     * extra content.
     */
    override suspend fun adjustInstallStepCommand(command: Command, toolInstance: ToolInstance, installPath: Path): Command? {
        val content = command.intellijOptions?.additionalVmoptionsContent
        // Commands without extra VM options run as they are.
        if (content.isNullOrEmpty()) return command
        val (result, vmoptionsPath) = CommandEnv(command).withVmoptionsPath(installPath, toolInstance)
        editCopy(vmoptionsPath) { applyContent(content) }
        return result
    }

    /**
     * Reads the whole log as UTF-8 into one info message; a missing log is skipped silently.
     */
    override fun cleanupInstallStep(installStep: AdditionalInstallStep, installPath: Path) {
        val logFile = installPath / "idea.log"
        if (!fileSystem.exists(logFile)) return
        Logger.info("${installStep.id}: ${logFile.name} contents:\n" + fileSystem.read(logFile) { readUtf8() })
    }

    private fun <Wrapped, Wrapper : EnvPropertiesAccessWrapper<Wrapped, Wrapper>> Wrapper.withVmoptionsPath(
        tempDir: Path,
        toolInstance: ToolInstance,
    ): Pair<Wrapped, Path> {
        // A VM options file the step already names is used in place: nothing is copied and the
        // wrapped value comes back unchanged.
        additionalEnvironmentVariables[vmOptionsFileVariable]?.let { return flush() to it.toPath() }
        // The IDE's own VM options are copied to the temp directory and the variables point there.
        val tempVmoptionsPath = tempDir / "${toolInstance.tool.buildNumber}.vmoptions"
        val vmoptionsPath = toolInstance.vmoptionsPath
        // When the IDE has no VM options file, nothing is copied, yet the variables still point at
        // the temp path.
        if (vmoptionsPath != null && fileSystem.exists(vmoptionsPath)) fileSystem.copy(vmoptionsPath, tempVmoptionsPath)
        // The product's own variable, when the step names one, and the generic variable both point
        // at the same copy.
        val withProductVariable = vmoptionsEnvironmentVariable?.let { this + (it to tempVmoptionsPath.toString()) } ?: this
        return (withProductVariable + (vmOptionsFileVariable to tempVmoptionsPath.toString())).flush() to tempVmoptionsPath
    }

    /**
     * The file is written once, after the block and the agent removal, one option per line,
     * replacing what was there.
     */
    private fun editCopy(path: Path, block: VmOptionsEditor.() -> Unit) {
        val editor = VmOptionsEditor(vmOptionsManager.createProvider(path).options)
        editor.block()
        // JVM agents are dropped for install steps.
        editor.options.filter { it.toString().startsWith("-agentlib") }.forEach { editor.removeVmOption(it) }
        fileSystem.write(path) { editor.options.forEach { writeUtf8(it.toString()).writeUtf8("\n") } }
    }

    private fun VmOptionsEditor.applyContent(content: String) {
        // Blank lines are skipped and each remaining line is trimmed into one option.
        content.lines().filter { it.isNotBlank() }.forEach { applyVmOption(VmOption.createVmOption(it.trim())) }
    }

    /**
     * The default directory path is expanded before use; the VM options value is taken as written.
     */
    private fun resolveDirectory(toolInstance: ToolInstance, options: VmOptionsEditor, property: String): Path? =
        options.getSystemProperty(property)?.value?.toPath()
            ?: toolInstance.getCurrentDefaultConfigDirectories()?.asPropertyToPathMap()?.get(property)?.expanded

    /**
     * Windows uses the 64-bit variable name; every other OS uses IDEA_VM_OPTIONS.
     */
    private val vmOptionsFileVariable: String
        get() = if (Os.isWindows()) "IDEA64_VM_OPTIONS" else "IDEA_VM_OPTIONS"
}
