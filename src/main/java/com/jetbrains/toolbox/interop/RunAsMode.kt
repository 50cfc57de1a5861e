package com.jetbrains.toolbox.interop

import kotlinx.serialization.Serializable

/** Whether a process runs with the user's rights or elevated (Windows asks for consent). */
@Serializable
enum class RunAsMode {
    RunAsUser,
    RunAsAdministrator,
}
