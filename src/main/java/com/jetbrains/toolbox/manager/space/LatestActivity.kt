/*
 * Holds one serializable timestamp, stored as a Long, for the latest activity.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

@Serializable
data class LatestActivity(
    val timestamp: Long
)
