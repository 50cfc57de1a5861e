/*
 * Serializable record of a checked-out workspace that spans several Okio paths, each written
 * through OkioPathSerializer. It offers no icons, and it marks deletion by copying the record
 * rather than changing it.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
data class AirWorkspace(
    override val id: ProjectId,
    override val name: String,
    val paths: Collection<@Serializable(with = OkioPathSerializer::class) Path>,
    override val lastModified: Instant,
    override val deleted: Boolean = false
) : CheckedOutProject {

    override val iconSet: IconSet
        get() = IconSet.EMPTY

    /**
     * Returns a new instance, so the receiver keeps its old deleted flag.
     */
    override fun setDeleted(value: Boolean): AirWorkspace = copy(deleted = value)
}
