/*
 * Container engine operations: filtered listing, inspecting one container by id, and copying a
 * container path out as a tar stream, the only suspending call.
 */
package com.jetbrains.toolbox.docker

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

interface DockerEngine {
    fun listContainers(all: Boolean, filters: List<ContainerLsFilter>): List<ContainerLsRecord>
    fun inspectContainer(id: String): ContainerInspectRecord
    suspend fun copyFromContainer(containerId: String, path: String): TarArchiveInputStream
}
