package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.ApplicationStartType

/** Records how the program was installed (`--install-type`). */
interface InstallationTypeTracker {
    fun writeInstallationType(type: ApplicationStartType)
}
