/*
 * Models an additional install step for kotlinx serialization: a step holds commands, progress
 * display settings and optional IntelliJ options. When getCommands is called, the step's
 * environment variables are merged into each command. Steps and commands are immutable, so adding
 * variables yields a copy. Command arguments are expanded by plain text substitution against a
 * mapping the caller supplies.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdditionalInstallStep(
    val id: String,
    val enabled: Boolean = true,
    val progress: Progress = Progress(),
    val required: Boolean = true,
    private val commands: List<Command> = emptyList(),
    @SerialName("intellij") override val intellijOptions: IntelliJOptions? = null,
    override val additionalEnvironmentVariables: Map<String, String> = emptyMap(),
) : WithAdditionalEnvironmentVariables<AdditionalInstallStep> {
    // Each command inherits the step's additional environment variables.
    fun getCommands(): List<Command> = commands.map { it + additionalEnvironmentVariables }

    /**
     * If the pair's key already exists, the copy replaces that key's value.
     */
    override fun plus(env: Pair<String, String>): AdditionalInstallStep =
        copy(additionalEnvironmentVariables = additionalEnvironmentVariables + env)

    @Serializable
    data class Progress(
        val visible: Boolean = false,
        val message: String = "",
    )

    @Serializable
    data class Command(
        val executable: String = "",
        val arguments: List<String> = emptyList(),
        @SerialName("intellij") override val intellijOptions: IntelliJOptions? = null,
        override val additionalEnvironmentVariables: Map<String, String> = emptyMap(),
    ) : WithAdditionalEnvironmentVariables<Command> {
        // Mappings are applied in the map's iteration order, so a later replacement also rewrites
        // text that an earlier one produced; for example, "$DIR/bin" with "$DIR" mapped to "/opt"
        // becomes "/opt/bin". With an empty mapping, the arguments come back unchanged.
        fun getArguments(mappings: Map<String, String>): List<String> = arguments.map { argument ->
            mappings.entries.fold(argument) { result, (key, value) ->
                result.replace(key, value)
            }
        }

        override fun plus(env: Pair<String, String>): Command =
            copy(additionalEnvironmentVariables = additionalEnvironmentVariables + env)

        // On duplicate keys the passed map wins, so in getCommands a step's variable overrides the
        // command's own value for the same name.
        operator fun plus(env: Map<String, String>): Command =
            copy(additionalEnvironmentVariables = additionalEnvironmentVariables + env)
    }

    @Serializable
    data class IntelliJOptions(
        @SerialName("temporary_copy_directories") private val directoriesToCopy: List<DirectoryPath> = emptyList(),
        @SerialName("temporary_new_directories") private val directoriesToCreate: List<DirectoryPath> = emptyList(),
        @SerialName("additional_vmoptions_content") val additionalVmoptionsContent: String = "",
        @SerialName("vmoptions_environment_variable") val vmoptionsEnvironmentVariable: String = "",
    ) {
        /**
         * Recomputed from the serialized entries on every access, exposing only their names.
         */
        val dirsToCopy: List<String>
            get() = directoriesToCopy.map { it.name }

        val dirsToCreate: List<String>
            get() = directoriesToCreate.map { it.name }
    }

    @Serializable
    data class DirectoryPath(val name: String)
}
