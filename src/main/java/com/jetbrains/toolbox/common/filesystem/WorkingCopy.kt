package com.jetbrains.toolbox.common.filesystem

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

/**
 * A copy of [original] at [path] that is changed in place of it and then applied or discarded.
 */
@Serializable
data class WorkingCopy(
    @Serializable(OkioPathSerializer::class) val original: Path,
    @Serializable(OkioPathSerializer::class) val path: Path,
)
