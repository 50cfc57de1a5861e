package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming one changes the JSON format this class
 * reads.
 */
@Serializable
data class IntelliJStatusJson(
    val appMode: IntelliJAppMode,
    val joinLink: String?,
    val isUserPresent: Boolean,
    val secondSinceLastUserActivity: Long,
    val isBackgroundTaskRunning: Boolean,
    val isModalDialogOpen: Boolean,
    val isUiThreadResponsive: Boolean,
    val pid: Long,
    val openProjects: List<IntelliJStatusProject>
) {
    @Serializable
    enum class IntelliJAppMode { Default, RemoteDev }
}

/** A project open in the IDE; [path] is null for a project without a directory. */
@Serializable
data class IntelliJStatusProject(val name: String, val path: String?)
