/*
 * Implements DockerEngine by starting the docker command as a child process for each call.
 * listContainers and inspectContainer both go through docker(), which returns stdout or throws
 * IllegalStateException on a non-zero exit; they decode its JSON with lenient. Both run on the
 * caller's thread, while copyFromContainer moves to the IO dispatcher. scope is held but not used.
 */
package com.jetbrains.toolbox.docker.cli

import com.jetbrains.toolbox.docker.ContainerInspectRecord
import com.jetbrains.toolbox.docker.ContainerLsFilter
import com.jetbrains.toolbox.docker.ContainerLsRecord
import com.jetbrains.toolbox.docker.DockerEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

/** [DockerEngine] through the `docker` command of this machine. */
class DockerCli(private val json: Json, @Suppress("unused") private val scope: CoroutineScope) : DockerEngine {
    /**
     * Copies json's settings and adds ignoreUnknownKeys, because docker prints many fields that
     * ContainerLsRecord and InspectJson don't declare.
     */
    private val lenient = Json(json) { ignoreUnknownKeys = true }

    private fun docker(vararg args: String): String {
        val process = ProcessBuilder(listOf("docker") + args).start()
        // Closing stdin tells docker that no input will come.
        process.outputStream.close()
        val output = process.inputStream.bufferedReader().readText()
        val errors = process.errorStream.bufferedReader().readText()
        // The exit code is checked only after both streams have been read to the end. The message
        // names the subcommand and carries stderr.
        check(process.waitFor() == 0) { "docker ${args.firstOrNull()} failed: $errors" }
        return output
    }

    override fun listContainers(all: Boolean, filters: List<ContainerLsFilter>): List<ContainerLsRecord> {
        val args = buildList {
            add("ps")
            if (all) add("-a")
            // Each filter becomes its own pair of arguments; for example,
            // ContainerLsFilter("status", "running") gives --filter status=running.
            filters.forEach { add("--filter"); add("${it.name}=${it.value}") }
            // --no-trunc keeps full ids, and the json format prints one object per line.
            add("--no-trunc")
            add("--format")
            add("{{json .}}")
        }
        // Blank lines are dropped, such as the empty one after the final newline.
        return docker(*args.toTypedArray()).lines().filter { it.isNotBlank() }
            .map { lenient.decodeFromString(ContainerLsRecord.serializer(), it) }
    }

    override fun inspectContainer(id: String): ContainerInspectRecord {
        // docker inspect prints a JSON array, and single() throws unless it holds exactly one
        // container.
        val record = lenient.decodeFromString(ListSerializer(InspectJson.serializer()), docker("inspect", id)).single()
        return object : ContainerInspectRecord {
            override val id = record.id
            override val config = object : ContainerInspectRecord.Config {
                // Each entry is split at its first '=': "A=b=c" maps A to "b=c", and an entry
                // without '=' maps to "". A null Env gives an empty map, and with duplicate names
                // the last one wins.
                override val env = record.config.env.orEmpty().associate { it.substringBefore('=') to it.substringAfter('=', "") }
            }
            override val state = object : ContainerInspectRecord.State {
                override val isRunning = record.state.running
            }
        }
    }

    /** The file or directory at [path] in the container, as the tar stream that `docker cp` writes. */
    override suspend fun copyFromContainer(containerId: String, path: String): TarArchiveInputStream = withContext(Dispatchers.IO) {
        // With "-" as the destination, docker cp writes a tar stream to stdout. The whole stream
        // is read into memory before the exit check, and the returned stream reads from that byte
        // array.
        val process = ProcessBuilder("docker", "cp", "$containerId:$path", "-").start()
        process.outputStream.close()
        val output = process.inputStream.readBytes()
        val errors = process.errorStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "docker cp failed: $errors" }
        TarArchiveInputStream(output.inputStream())
    }

    /**
     * Declares only the fields read above; Config and State must be present in the output.
     */
    @Serializable
    private data class InspectJson(
        @SerialName("Id") val id: String,
        @SerialName("Config") val config: ConfigJson,
        @SerialName("State") val state: StateJson,
    )

    @Serializable
    private data class ConfigJson(@SerialName("Env") val env: List<String>? = null)

    /**
     * A missing Running field counts as not running.
     */
    @Serializable
    private data class StateJson(@SerialName("Running") val running: Boolean = false)
}
