package com.jetbrains.toolbox.docker

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A `docker ps --filter` condition, such as label=devcontainer.local_folder or status=running. */
data class ContainerLsFilter(val name: String, val value: String)

/** One line of `docker ps --format '{{json .}}'`. */
@Serializable
data class ContainerLsRecord(
    @SerialName("ID") val id: String,
    @SerialName("Names") val names: String = "",
    @SerialName("Image") val image: String = "",
    @SerialName("State") val state: String = "",
    @SerialName("Labels") val labels: String = "",
)
