/*
 * Builds a patched application install by deleting the target directory, copying the base image's
 * installation into it, and then applying each downloaded patch in list order on top of the
 * previous result. Each patch runs as an external process built from the patch's command list,
 * with placeholders replaced by canonical Java, patch file and install directory paths. Process
 * output is scanned for configured stop words, and after the process exits the declared file
 * checksums are verified. Every failure is handed to errorResult.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.datamodel.AssertChecksum
import com.jetbrains.toolbox.feed.PatchFormat
import com.jetbrains.toolbox.feed.logic.AssertChecksumItem
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.network.ApplicationPackageVerifier
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolPatch
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * downloadedPatches pairs each patch description with the local file it was downloaded to, and
 * patches are applied in this list's order.
 */
class NewApplicationPackagePatcher(
    private val baseImage: ToolInstance,
    private val downloadedPatches: List<Pair<ToolPatch, Path>>,
    private val targetDirectory: Path,
    private val fileSystem: FileSystem,
) {

    fun execute() {
        Logger.debug("Using $baseImage as base")
        val baseImagePath = baseImage.channel.installationDirectory

        // The target is deleted next, so patching into the base image's own directory would wipe
        // the source before it could be copied.
        if (baseImagePath == targetDirectory) {
            errorResult("Cannot patch into existing feed item!")
        }

        val errorMessagePrefix = "Failed to clean $targetDirectory"
        try {
            // Clearing the target first means the copy starts from an exact image of the base,
            // with no leftovers from earlier attempts.
            fileSystem.deleteRecursively(targetDirectory)
        } catch (t: Throwable) {
            errorResult("$errorMessagePrefix: ${t.message}", t)
        }

        Logger.debug("Copying base image to $targetDirectory")

        fileSystem.copyRecursively(baseImagePath, targetDirectory)

        Logger.debug("Applying patches to $targetDirectory")

        downloadedPatches.forEach { (patch, patchFile) ->
            applyPatch(targetDirectory, patch, patchFile)
        }
    }

    private fun applyPatch(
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
        // Only PatchFormat.IntelliJ passes resolvePatch; any other type is rejected before Java is
        // looked up.
        if (!resolvePatch(patch)) {
            errorResult("Unsupported patch type: ${patch.type}")
        }
        val errorMessagePrefix = "Java not found from $baseImage"
        val javaPath = try {
            resolveJavaPath()
        } catch (t: Throwable) {
            errorResult("$errorMessagePrefix: ${t.message}", t)
        }

        // Canonical paths are substituted, so the external process gets absolute, resolved paths
        // no matter what its working directory is.
        val nativePatchFilePath = fileSystem.canonicalize(patchFile).toString()
        val nativeInstallDirFilePath = fileSystem.canonicalize(directory).toString()
        val nativeJavaPath = fileSystem.canonicalize(javaPath).toString()

        // Each argument has all three placeholders replaced, e.g. [%JAVA_PATH%, -jar,
        // %PATCH_FILE%, %INSTALL_DIRECTORY%] becomes [/base/bin/java, -jar, /dl/p.jar, /target].
        val processedCommand = patchCommand.map {
            it.replace("%JAVA_PATH%", nativeJavaPath)
                .replace("%PATCH_FILE%", nativePatchFilePath)
                .replace("%INSTALL_DIRECTORY%", nativeInstallDirFilePath)
        }

        // The first element names the executable. It is used as a path if that path exists;
        // otherwise it is looked up by name through StandardPaths.findExecutable.
        val executableName = processedCommand.first()
        val executable = executableName.toPath().let { path ->
            if (fileSystem.exists(path)) {
                path
            } else {
                StandardPaths.findExecutable(executableName)?.toOkioPath() ?: errorResult("Can't find patch command $executableName")
            }
        }

        val args = processedCommand.drop(1)

        var stopWordDetected = false
        val errorMessagePrefix1 = "Failed to apply $patch"
        try {
            // Runs from the executable's own directory. The output callbacks only set a flag, so a
            // stop word does not end the process and is acted on only after it finishes.
            Processes.executeProcessAndWait(
                file = executable.toFile(),
                args = args,
                workingDirectory = executable.parent?.toFile(),
                logStdOut = stopWordsFilter(patch, StopWordsStream.STDOUT) { stopWordDetected = true },
                logStdErr = stopWordsFilter(patch, StopWordsStream.STDERR) { stopWordDetected = true },
            )
        } catch (t: Throwable) {
            errorResult("$errorMessagePrefix1: ${t.message}", t)
        }

        Logger.debug("Patch $patch application process finished")
        if (stopWordDetected) {
            errorResult("Patch process failed with a stop word")
        }

        verifyPatchedFiles(patch, directory)
    }

    private enum class StopWordsStream { STDOUT, STDERR }

    private fun assertStopWords(item: ToolPatch, stream: StopWordsStream): List<String> {
        return when (stream) {
            StopWordsStream.STDERR -> item.asserts?.stopwords?.stderr
            StopWordsStream.STDOUT -> item.asserts?.stopwords?.stdout
        }.orEmpty()
    }

    /**
     * Joins the stream's stop words into one case-insensitive alternation, e.g. [error, denied]
     * becomes (error)|(denied). The words are inserted unescaped, so they act as regular
     * expressions. With no words configured, it returns a handler that does nothing.
     */
    private fun stopWordsFilter(patch: ToolPatch, stream: StopWordsStream, msg: () -> Unit): (String) -> Unit {
        val stopWords = assertStopWords(patch, stream)

        if (stopWords.isEmpty()) return {}

        var commonRegex = ""
        stopWords.forEach { word ->
            if (commonRegex.isNotEmpty()) commonRegex += "|"
            commonRegex += "($word)"
        }

        Logger.debug("Expression $stream $commonRegex")

        val expression = commonRegex.toRegex(RegexOption.IGNORE_CASE)
        return { it ->
            if (expression.containsMatchIn(it)) {
                msg()
                Logger.warn("Detected stop word in patcher process output: $it")
            }
        }
    }

    /**
     * Pairs each declared file path with its checksum assertion; a missing asserts or checksums
     * section yields an empty list, so verification passes trivially.
     */
    private fun assertFilesChecksums(item: ToolPatch): List<Pair<String, AssertChecksum>> {
        return item.asserts?.checksums
            ?.map { it.file to it }
            .orEmpty()
    }

    /**
     * Checks every declared file and logs each missing file or checksum mismatch. It fails only
     * after all files are checked, so the log lists every problem at once.
     */
    private fun verifyPatchedFiles(patch: ToolPatch, directory: Path) {
        var verifyError = false

        assertFilesChecksums(patch).forEach { changedFile ->
            val file = directory.resolve(changedFile.first)
            if (!fileSystem.exists(file)) {
                Logger.warn("File $file is not found")
                verifyError = true
            }
            try {
                ApplicationPackageVerifier.verify(AssertChecksumItem(changedFile.second), file.toFile())
            } catch (e: Exception) {
                Logger.warn(e, "File $file checksum error ${e.message}")
                verifyError = true
            }
        }

        if (verifyError) {
            errorResult("Checksum verification failed. Patcher likely failed.")
        }
    }

    /**
     * Prefers the tool's declared javaPath relative to the base image's installation, then
     * searches that installation. Kotlin's error throws IllegalStateException, which applyPatch
     * catches and passes to errorResult.
     */
    private fun resolveJavaPath(): Path {
        baseImage.tool.javaPath?.let {
            val javaPath = baseImage.channel.installationDirectory.resolve(it)
            if (fileSystem.exists(javaPath)) {
                return javaPath
            }
        }

        val javaPath = findJava(baseImage.channel.installationDirectory)
        if (javaPath != null && fileSystem.exists(javaPath)) {
            return javaPath
        }

        error("Patch failed. JRE not found")
    }

    /**
     * Returns the first regular file named java (java.exe on Windows) found in the recursive
     * listing, or null. The sequence is lazy, so listing stops at the first match.
     */
    private fun findJava(path: Path): Path? {
        val filename = if (OS.isWindows()) "java.exe" else "java"

        val io = fileSystem.listRecursively(path)
            .filter { it.name == filename && fileSystem.metadata(it).isRegularFile }
            .firstOrNull()

        return io
    }

    companion object {
        private fun resolvePatch(patch: ToolPatch): Boolean {
            return patch.type == PatchFormat.IntelliJ
        }
    }
}
