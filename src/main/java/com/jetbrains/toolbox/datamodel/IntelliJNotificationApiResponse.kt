/*
 * A serializable notification reply whose missing fields decode as status "declined", pid 0 and
 * null ideStatus.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.tools.model.IntelliJStatusJson

import kotlinx.serialization.Serializable

@Serializable
data class IntelliJNotificationApiResponse(
    val status: String = "declined",
    val pid: Long = 0,
    val ideStatus: IntelliJStatusJson? = null
)
