/*
 * Parses editor extension ids and installs them by running the editor's command line once per
 * extension. installExtensions moves to the IO dispatcher in the installer's scope and holds a
 * mutex, so calls run one at a time. It returns the ids that installed beside a map from each
 * failed id to its error text.
 */
package com.jetbrains.toolbox.vscode

import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger
import java.util.concurrent.TimeUnit

/** An editor extension as "<publisher>.<name>". */
data class VsCodeExtensionId(val publisher: String, val name: String) {
    val qualifiedId: String get() = "$publisher.$name"

    override fun toString(): String = qualifiedId

    companion object {
        /** Null unless the text holds a publisher and a name around the first dot. */
        fun fromString(raw: String): VsCodeExtensionId? {
            // Splits at the first dot: "a.b.c" gives publisher "a" and name "b.c". Text with no
            // dot gives two empty parts and so null.
            val publisher = raw.substringBefore('.', "").trim()
            val name = raw.substringAfter('.', "").trim()
            return if (publisher.isEmpty() || name.isEmpty()) null else VsCodeExtensionId(publisher, name)
        }
    }
}

/**
 * Installs extensions through an editor's own command line, one editor at a time.
 */
class VsCodeExtensionInstaller(private val coroutineScope: CoroutineScope) {
    /**
     * Held for the whole run of one call, so a second call waits until every extension of the
     * first is done.
     */
    private val mutex = Mutex()

    /** The extensions installed, and the error text of each one that failed. */
    suspend fun installExtensions(
        toolInstance: ToolInstance,
        extensions: List<VsCodeExtensionId>,
    ): Pair<List<VsCodeExtensionId>, Map<VsCodeExtensionId, String>> = coroutineScope.async(Dispatchers.IO) {
        mutex.withLock {
            // The command path is resolved against the channel's installation directory. Without
            // one, every extension fails with the same message and no process runs.
            val cli = toolInstance.tool.cliCommandDefault?.let { toolInstance.channel.installationDirectory.resolve(it) }
                ?: return@withLock emptyList<VsCodeExtensionId>() to extensions.associateWith { "The editor has no command line" }
            val failed = mutableMapOf<VsCodeExtensionId, String>()
            val installed = extensions.filter { id ->
                try {
                    val process = ProcessBuilder(cli.toString(), "--install-extension", id.qualifiedId)
                        .redirectErrorStream(true)
                        .start()
                    // The output is read concurrently, so the child cannot stall on a full pipe
                    // before waitFor returns.
                    val output = coroutineScope.async(Dispatchers.IO) { process.inputStream.bufferedReader().readText() }
                    // A run counts as installed only when it ended within five minutes with exit
                    // code 0. Otherwise the error is its trimmed output, or "exit code 1" for a
                    // silent failure, or "exit code timeout" when it was killed.
                    val finished = process.waitFor(5, TimeUnit.MINUTES)
                    if (!finished) process.destroy()
                    (finished && process.exitValue() == 0).also { ok -> if (!ok) failed[id] = (if (finished) output.await() else "").trim().ifEmpty { "exit code ${if (finished) process.exitValue() else "timeout"}" } }
                } catch (e: Exception) {
                    Logger.warn(e) { "Unable to install $id with $cli" }
                    // An exception, for example from starting the process, records its message and
                    // marks this id failed. The loop goes on with the next id.
                    failed[id] = e.message ?: e.toString()
                    false
                }
            }
            installed to failed
        }
    }.await()
}
