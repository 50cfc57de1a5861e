/*
 * Builds a patched copy of an installed tool in a fresh temporary directory and reports the
 * outcome as a channel event. handle creates the directory and calls execute, which empties the
 * target, copies the base installation into it and then hands each downloaded patch, in list
 * order, to applyPatch. applyPatch fills placeholders in the patch command, finds the executable
 * and a Java binary from the base image, and runs the process while its output is scanned for stop
 * words. An exception from any step ends in PatchingFailed after the temporary directory is
 * deleted.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.feed.PatchFormat
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.interop.logOutput
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolPatch
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.yield
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger
import java.nio.file.Files
import kotlin.reflect.KClass

class PatchingStateWorker(
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
    private val shellEnvironment: ShellEnvironment,
    private val processRunner: ProcessRunner
) : ChannelStateWorker<ChannelState.Patching> {
    override val state: KClass<ChannelState.Patching>
        get() = ChannelState.Patching::class

    /**
     * On success the temporary directory is handed over in the event and kept; on any exception it
     * is deleted here.
     */
    override suspend fun handle(state: ChannelState.Patching): ChannelEvent {
        val tmpDir = fileUtils.createTempDirectory(state.build.build.id.value).toOkioPath()

        return try {
            val instance = state.toToolInstance()

            val patches = state.patches

            execute(instance, patches, tmpDir)
            ChannelEvent.PatchingSuccessful(tmpDir)
        } catch (e: Exception) {
            // Deletion is wrapped so a cleanup error cannot replace the original failure;
            // ensureActive then throws if the coroutine was cancelled, so cancellation is not
            // reported as PatchingFailed.
            runCatching { fileSystem.deleteRecursively(tmpDir) }
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Failed to apply patch: ${e.message}")
            ChannelEvent.PatchingFailed
        }
    }

    private enum class StopWordsStream {
        STDOUT, STDERR
    }

    suspend fun execute(baseImage: ToolInstance, downloadedPatches: List<Pair<ToolPatch, Path>>, targetDirectory: Path) {
        Logger.debug("Using $baseImage as base")
        val baseImagePath = baseImage.channel.installationDirectory
        // The next step deletes the target recursively, so patching into the base installation
        // itself would destroy it.
        if (baseImagePath == targetDirectory) {
            errorResult("Cannot patch into existing feed item!")
        }

        runCatching {
            fileSystem.deleteRecursively(targetDirectory)
        }.onFailure { t ->
            errorResult("Failed to clean $targetDirectory: ${t.message}", t)
        }
        Logger.debug("Copying base image to $targetDirectory")
        fileSystem.copyRecursively(baseImagePath, targetDirectory)

        Logger.debug("Applying patches to $targetDirectory")
        // Patches run one after another on the same directory, each on the result of the previous
        // one; the first exception stops the remaining patches.
        downloadedPatches.forEach { (patch, path) ->
            applyPatch(baseImage, targetDirectory, patch, path)
        }
    }

    private suspend fun applyPatch(
        baseImage: ToolInstance,
        directory: Path,
        patch: ToolPatch,
        patchFile: Path
    ) {
        Logger.info("Patching $directory with $patch downloaded to $patchFile")
        val patchCommand = patch.command
        if (patchCommand.isEmpty()) {
            Logger.error("Failed to read patch command form JSON")
            errorResult("Failed to read patch command form JSON")
        }

        if (patch.type != PatchFormat.IntelliJ) {
            errorResult("Unsupported patch type: ${patch.type}")
        }

        val javaPath = kotlin.runCatching {
            resolveJavaPath(baseImage)
        }.getOrElse { t ->
            errorResult("Java not found from $baseImage: ${t.message}", t)
        }

        // canonicalize resolves each path to its real absolute form and needs the path to exist.
        val nativePatchFilePath = fileSystem.canonicalize(patchFile).toString()
        val nativeInstallDirFilePath = fileSystem.canonicalize(directory).toString()
        val nativeJavaPath = fileSystem.canonicalize(javaPath).toString()

        // For example ["%JAVA_PATH%", "-jar", "%PATCH_FILE%", "%INSTALL_DIRECTORY%"] becomes the
        // Java binary, "-jar", the patch file and the install directory, each as a canonical path.
        val processedCommand = patchCommand.map {
            it.replace("%JAVA_PATH%", nativeJavaPath)
                .replace("%PATCH_FILE%", nativePatchFilePath)
                .replace("%INSTALL_DIRECTORY%", nativeInstallDirFilePath)
        }

        // The command was checked as non-empty above, so first() has an element; it is tried as a
        // literal existing path before being searched for through the shell environment.
        val executableName = processedCommand.first()
        val executable = java.nio.file.Path.of(executableName).takeIf {
            Files.exists(it)
        }?.toFile() ?: shellEnvironment.findExecutable(executableName)?.toFile() ?: errorResult("Can't find patch command $executableName")

        val args = processedCommand.drop(1)

        yield()
        // Set from the output callbacks and checked only after the process returns, so a stop word
        // fails the patch even when the process itself succeeds.
        var stopWordDetected = false
        runCatching {
            // The process runs with the executable's own directory as its working directory.
            processRunner.executeProcessAndWait(executable, args, executable.parentFile,
                logOutput(stopWordsFilter(patch, StopWordsStream.STDOUT) { stopWordDetected = true }),
                logOutput(stopWordsFilter(patch, StopWordsStream.STDERR) { stopWordDetected = true })
            )
        }.onFailure {
            errorResult("Failed to apply $patch: ${it.message}", it)
        }
        Logger.debug("Patch $patch application process finished")

        if (stopWordDetected) {
            errorResult("Patch process failed with a stop word")
        }

        yield()
    }

    /**
     * A patch without asserts, without stopwords or without a list for this stream yields an empty
     * list.
     */
    private fun assertStopWords(item: ToolPatch, stream: StopWordsStream) =
        when (stream) {
            StopWordsStream.STDERR -> item.asserts?.stopwords?.stderr
            StopWordsStream.STDOUT -> item.asserts?.stopwords?.stdout
        } ?: emptyList()

    private fun stopWordsFilter(patch: ToolPatch, stream: StopWordsStream, stopWordDetected: () -> Unit): (String) -> Unit {
        val stopWords = assertStopWords(patch, stream)
        if (stopWords.isEmpty()) {
            return {}
        }
        // Each stop word is used as a regex and grouped: ["error", "fail.*"] gives
        // "(error)|(fail.*)", matched case-insensitively anywhere in an output line.
        var commonRegex = ""
        stopWords.forEach {
            if (commonRegex.isNotEmpty()) {
                commonRegex = "$commonRegex|"
            }
            commonRegex = "$commonRegex($it)"
        }
        Logger.debug("Expression $stream $commonRegex")
        val expression = commonRegex.toRegex(RegexOption.IGNORE_CASE)
        return { msg ->
            if (expression.containsMatchIn(msg)) {
                stopWordDetected()
                Logger.warn("Detected stop word in patcher process output: $msg")
            }
        }
    }

    /**
     * A configured javaPath is resolved against the installation directory and used when it
     * exists; otherwise the whole installation is searched. If nothing is found, error throws
     * IllegalStateException, which applyPatch turns into its own error.
     */
    private fun resolveJavaPath(baseImage: ToolInstance): Path {
        val javaPathRaw = baseImage.tool.javaPath
        return when {
            javaPathRaw != null -> {
                val resolved = baseImage.channel.installationDirectory.resolve(javaPathRaw)
                if (fileSystem.exists(resolved)) {
                    return resolved
                } else {
                    findJava(baseImage.channel.installationDirectory)
                }
            }
            else -> findJava(baseImage.channel.installationDirectory)
        }?.takeIf {
            fileSystem.exists(it)
        } ?: error("Patch failed. JRE not found")
    }

    /**
     * Walks the whole installation tree and returns the first regular file named java, or java.exe
     * on Windows, in listRecursively order, or null if there is none.
     */
    private fun findJava(path: Path) = run {
        val filename = when {
            Os.isWindows -> "java.exe"
            else -> "java"
        }
        fileSystem.listRecursively(path).filter {
            it.name == filename && fileSystem.metadata(it).isRegularFile
        }
    }.firstOrNull()
}
