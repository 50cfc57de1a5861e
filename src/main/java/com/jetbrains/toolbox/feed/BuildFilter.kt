package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import kotlinx.serialization.Serializable

/**
 * The range of builds of one tool that a feed filter lets through; an open end takes every build
 * on that side.
 */
@Serializable
data class BuildFilter(
    @Serializable(with = BuildNumberSerializer::class) val from: BuildNumber? = null,
    @Serializable(with = BuildNumberSerializer::class) val to: BuildNumber? = null,
) {
    fun matches(build: BuildNumber): Boolean = (from == null || build >= from) && (to == null || build <= to)
}
